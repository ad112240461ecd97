// Shared by the approval pages: the user the app injects, and posts to its backend.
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
	d.textContent = s;
	return d.innerHTML;
}
