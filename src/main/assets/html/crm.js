// Shared by the customer, chance and lead pages: the user the app injects, and posts to its backend.
var user = {};

// injected by the app when the page has loaded
function initUserInfo(userId, tenantId, host) {
	user = { id: userId, tenantId: tenantId, host: host };
}

// POSTs op with the app's fields (sid) and the given ones to host/moffice; done(reply JSON), fail(text)
function post(op, fields, done, fail) {
	var body = 'op=' + op + '&sid=' + encodeURIComponent(user.id);
	for (var k in fields)
		body += '&' + k + '=' + encodeURIComponent(fields[k]);
	var xhr = new XMLHttpRequest();
	xhr.open('POST', user.host + '/moffice');
	xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
	xhr.onload = function() {
		var r;
		try { r = JSON.parse(xhr.responseText); } catch (e) { return fail('数据错误'); }
		if (r.code !== undefined && r.code != 0) return fail(r.desc || '操作失败');
		done(r);
	};
	xhr.onerror = function() { fail('网络错误'); };
	xhr.send(body);
}

function text(s) {
	var d = document.createElement('div');
	d.textContent = s === undefined ? '' : s;
	return d.innerHTML;
}

// a JavaScript string literal of s, for an onclick="..." attribute
function q(s) {
	return text(JSON.stringify(String(s))).replace(/"/g, '&quot;');
}

// follow-up records: date, method, who, content, place, and their files (pictures open with bridge.preview,
// others with bridge.wordPreview where the page has it)
function followUps(list, bridge, docs) {
	var h = '<h4>跟进记录</h4>';
	for (var i = 0; i < list.length; i++) {
		var f = list[i];
		h += '<div class="row">' + text(f.visitDate) + ' ' + text(f.followPhaseName) + ' ' + text(f.createName) + '<br>'
			+ text(f.content) + (f.location ? '<br>' + text(f.location.replace('@', ' ')) : '') + '<br>';
		for (var j = 0; j < f.images.length; j++) {
			var url = user.host + f.images[j];
			if (/\.(png|jpe?g|gif)$/i.test(url))
				h += '<img src="' + text(url) + '" onclick="' + bridge + '.preview(' + q(url) + ')">';
			else if (docs)
				h += '<a href="#" onclick="' + bridge + '.wordPreview(' + q(url) + '); return false;">'
					+ text(f.images[j].substring(f.images[j].lastIndexOf('/') + 1)) + '</a>';
		}
		h += '</div>';
	}
	return list.length ? h : h + '<p>暂无跟进</p>';
}

// a dictionary (getSelectValue) as the pickers' "value;label,value;label"
function options(name, done) {
	post('getSelectValue', { selectName: name }, function(r) {
		var a = [];
		for (var i = 0; i < r.length; i++)
			a.push(r[i].value + ';' + r[i].name);
		done(a.join(','));
	}, function() {});
}
