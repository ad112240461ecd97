package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Orders: companies, goods, stock, orders and reports (gaps/G-orders-reports.md §7); Tips computes the home workbench from them. */
public class Orders {
	static final int PAGE = 20;

	public static void register(StubServer s) {
		State st = s.state;
		JsonObject a = st.area("orders");

		// companies or goods, by keyword (name/number) or barcode, after lastId, at most size rows
		s.op("syncSalesErp", r -> {
			boolean goods = "goods".equals(r.str("type"));
			String key = r.str("keyword"), barcode = r.str("barcode"), lastId = r.str("lastId");
			int size = r.str("size").isEmpty() ? 20 : Integer.parseInt(r.str("size"));
			JsonArray list = new JsonArray();
			for (JsonElement e : st.list("orders", goods ? "goods" : "companies")) {
				JsonObject o = e.getAsJsonObject();
				String text = goods ? str(o, "GoodsFullName") + " " + str(o, "GoodsNumber") : str(o, "name");
				if (list.size() < size && (lastId.isEmpty() || num(o, "id") > Double.parseDouble(lastId))
						&& text.contains(key) && (barcode.isEmpty() || barcode.equals(str(o, "Barcode"))))
					list.add(o);
			}
			return obj("code", 0, "list", list).toString();
		});

		// a sales order: its lines priced and counted, the stock of each goods lowered
		s.op("addSalesOrder", r -> {
			if (find(st.list("orders", "companies"), "classCode", r.str("companyCode")) == null)
				return fail("往来单位不存在");
			JsonArray lines = JsonParser.parseString(r.str("goods")).getAsJsonArray();
			if (lines.size() == 0)
				return fail("没有商品");
			double amount = 0;
			for (JsonElement e : lines) {
				JsonObject l = e.getAsJsonObject();
				if (goods(st, str(l, "goodsCode")) == null || num(l, "price") <= 0 || num(l, "qty") <= 0)
					return fail("商品、单价或数量有误");
				amount += num(l, "price") * num(l, "qty");
			}
			JsonObject stock = a.getAsJsonObject("stock");
			for (JsonElement e : lines) {
				String code = str(e.getAsJsonObject(), "goodsCode");
				stock.addProperty(code, num(stock, code) - num(e.getAsJsonObject(), "qty"));
			}
			String id = st.newId();
			st.list("orders", "orders").add(obj("id", id, "date", r.str("date"), "companyCode", r.str("companyCode"),
					"remark", r.str("remark"), "employee", r.sid(), "createdAt", now(), "lines", lines, "amount", amount));
			return obj("code", 0, "id", id).toString();
		});

		// one row a goods: number, spec, quantity in stock (red when none is left)
		s.op("stockReport", r -> {
			String only = r.str("GoodsCode");
			JsonArray rows = new JsonArray();
			for (JsonElement e : st.list("orders", "goods")) {
				JsonObject g = e.getAsJsonObject();
				double qty = num(a.getAsJsonObject("stock"), str(g, "ClassCode"));
				if ((only.isEmpty() || only.equals(str(g, "ClassCode"))) && str(g, "GoodsFullName").contains(r.str("keyword")))
					rows.add(row(str(g, "GoodsFullName"), "编号", str(g, "GoodsNumber"), "", "规格", str(g, "GoodsSpec"), "",
							"库存", fmt(qty), qty <= 0 ? "#FF0000" : ""));
			}
			return page(rows, r);
		});

		// quantity, amount and order count grouped by goods, company, employee, department or warehouse
		s.op("salesCountReport", r -> {
			JsonArray rows = new JsonArray();
			sales(st, r).forEach((name, t) -> {
				if (!"0".equals(r.str("isEqualZero")) || t[1] != 0)
					rows.add(row(name, "数量", fmt(t[0]), "", "金额", String.format("%.2f", t[1]), "", "单数", fmt(t[2]), ""));
			});
			return page(rows, r);
		});

		// the ten largest amounts of the same grouping
		s.op("salesTop10", r -> {
			List<Map.Entry<String, double[]>> top = new ArrayList<>(sales(st, r).entrySet());
			top.sort(Comparator.comparingDouble((Map.Entry<String, double[]> e) -> e.getValue()[1]).reversed());
			JsonArray rows = new JsonArray();
			for (Map.Entry<String, double[]> e : top.subList(0, Math.min(10, top.size())))
				rows.add(row(e.getKey(), "数量", fmt(e.getValue()[0]), "", "金额", String.format("%.2f", e.getValue()[1]), ""));
			return obj("elements", rows).toString();
		});

		// receivables: per company the order amount in the range and what is left after receipts
		s.op("CAReport", r -> {
			String from = r.str("beginDate"), to = r.str("endDate"), only = r.str("CompanyCode");
			JsonArray rows = new JsonArray();
			for (JsonElement e : st.list("orders", "companies")) {
				String code = str(e.getAsJsonObject(), "classCode"), name = str(e.getAsJsonObject(), "name");
				double total = 0, paid = 0;
				for (JsonElement o : st.list("orders", "orders"))
					if (code.equals(str(o.getAsJsonObject(), "companyCode")) && inRange(str(o.getAsJsonObject(), "date"), from, to))
						total += num(o.getAsJsonObject(), "amount");
				for (JsonElement p : st.list("orders", "receipts"))
					if (code.equals(str(p.getAsJsonObject(), "companyCode")) && inRange(str(p.getAsJsonObject(), "date"), from, to))
						paid += num(p.getAsJsonObject(), "amount");
				if ((only.isEmpty() || only.equals(code)) && name.contains(r.str("keyword"))
						&& (!"0".equals(r.str("TotalRemain")) || total - paid != 0))
					rows.add(row(name, "应收金额", String.format("%.2f", total), "", "余额", String.format("%.2f", total - paid), ""));
			}
			return page(rows, r);
		});
	}

	/** Totals {quantity, amount, orders} of the order lines in the date range, grouped as DataType says (goods by default). */
	static Map<String, double[]> sales(State st, StubServer.Req r) {
		String type = r.str("DataType"), from = r.str("startDate"), to = r.str("endDate");
		Function<JsonObject[], String> key;
		if ("tblCompany".equals(type))
			key = ol -> str(find(st.list("orders", "companies"), "classCode", str(ol[0], "companyCode")), "name");
		else if ("tblEmployee".equals(type))
			key = ol -> st.name(str(ol[0], "employee"));
		else if ("tblDepartment".equals(type))
			key = ol -> str(st.employee(str(ol[0], "employee")), "department");
		else if ("tblStock".equals(type))
			key = ol -> str(st.list("orders", "warehouses").get(0).getAsJsonObject(), "name");
		else
			key = ol -> str(goods(st, str(ol[1], "goodsCode")), "GoodsFullName");
		Map<String, double[]> groups = new LinkedHashMap<>();
		for (JsonElement e : st.list("orders", "orders")) {
			JsonObject o = e.getAsJsonObject();
			if (!inRange(str(o, "date"), from, to))
				continue;
			List<String> counted = new ArrayList<>();
			for (JsonElement l : o.getAsJsonArray("lines")) {
				String name = key.apply(new JsonObject[] { o, l.getAsJsonObject() });
				if (!name.contains(r.str("keyword")))
					continue;
				double[] t = groups.computeIfAbsent(name, x -> new double[3]);
				t[0] += num(l.getAsJsonObject(), "qty");
				t[1] += num(l.getAsJsonObject(), "qty") * num(l.getAsJsonObject(), "price");
				if (!counted.contains(name)) {
					counted.add(name);
					t[2]++;
				}
			}
		}
		return groups;
	}

	static JsonObject goods(State st, String code) {
		return find(st.list("orders", "goods"), "ClassCode", code);
	}

	static boolean inRange(String date, String from, String to) {
		return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0);
	}

	static double num(JsonObject o, String key) {
		String v = o == null ? "" : str(o, key);
		return v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	static String fmt(double d) {
		return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	/** A report row: its name, then key, value, color for each attribute. */
	static JsonObject row(String name, String... kvc) {
		JsonArray attrs = new JsonArray();
		for (int i = 0; i < kvc.length; i += 3)
			attrs.add(obj("key", kvc[i], "value", kvc[i + 1], "color", kvc[i + 2]));
		return obj("name", name, "attrList", attrs);
	}

	/** Page pageNo (from 1) of 20 rows. */
	static String page(JsonArray rows, StubServer.Req r) {
		int p = r.str("pageNo").isEmpty() ? 1 : Integer.parseInt(r.str("pageNo"));
		JsonArray out = new JsonArray();
		for (int i = (p - 1) * PAGE; i < Math.min(p * PAGE, rows.size()); i++)
			out.add(rows.get(i));
		return obj("elements", out).toString();
	}
}
