/*
 * Admin pages (admintempl.html, capitempl.html): the functions the server's generated HTML calls.
 * A sub-page is loaded into #contentframe: HTML fragments are inserted as they are (their scripts
 * run), JSON pages ({"page": ...}) are drawn by GUI.pages[page] or, for other pages, as a table.
 */

function getForm(name) {
	return document.forms[name];
}

function changeFormAction(name, action) {
	getForm(name).elements['action'].value = action;
}

function addAttrToForm(name, key, value) {
	var form = getForm(name);
	if (form.elements[key]) {
		form.elements[key].value = value;
	} else {
		$('<input type="hidden">').attr('name', key).val(value).appendTo(form);
	}
}

function selectAll(name) {
	$('input[name="' + name + '"]').prop('checked', true);
}

function selectNone(name) {
	$('input[name="' + name + '"]').prop('checked', false);
}

// the survey selection of the menu changed: draw the menu again for that survey
function refreshAdmin() {
	changeFormAction('qmenu', 'admin');
	getForm('qmenu').submit();
}

// sends the form (plus "name" or "name=value&..." in param) and shows the answer in #contentframe
function showInFrame(name, param, form) {
	form = form || getForm(name);
	// a bare name is sent as "name=" (the server asks only whether it is there)
	param = $.map((param || '').split('&'), function (pair) {
		return pair && pair.indexOf('=') < 0 ? pair + '=' : pair || null;
	}).join('&');
	var post = (form.getAttribute('method') || 'get').toLowerCase() === 'post';
	var data;
	if (post && $(form).find('input[type=file]').length > 0) {
		data = new FormData(form);
		if (param) {
			$.each(param.split('&'), function (i, pair) {
				var kv = pair.split('=');
				data.append(decodeURIComponent(kv[0]), kv.length > 1 ? decodeURIComponent(kv[1]) : '');
			});
		}
	} else {
		data = $(form).serialize();
		if (param) {
			data += (data ? '&' : '') + param;
		}
	}
	GUI.request(form.getAttribute('action') || GUI.url(), post ? 'POST' : 'GET', data);
}

var GUI = {
	// the servlet's address, as the menu form names it
	url: function () {
		var menu = getForm('qmenu');
		return (menu && menu.getAttribute('action')) || 'SurveyServlet';
	},

	request: function (url, method, data) {
		var options = {url: url, type: method || 'GET', data: data, dataType: 'text'};
		if (data instanceof FormData) {
			options.processData = false;
			options.contentType = false;
		}
		$.ajax(options).done(function (text, status, xhr) {
			GUI.show(text, xhr.getResponseHeader('Content-Type') || '');
		}).fail(function (xhr) {
			GUI.show(xhr.responseText || ('Request failed: ' + xhr.status), 'text/html');
		});
	},

	browse: function (url, method) {
		GUI.request(url, method || 'GET');
	},

	show: function (text, type) {
		var frame = $('#contentframe');
		if (type.indexOf('json') >= 0) {
			var page = JSON.parse(text);
			var draw = page && GUI.pages[page.page];
			frame.html(draw ? draw(page) : GUI.generic(page));
			if (page && page.triggerDownload && page.downloadTmpFile) {
				GUI.download(page.downloadTmpFile);
			}
		} else {
			frame.html(text);
		}
		GUI.insertTooltips();
		window.scrollTo(0, 0);
	},

	setHttpPost: function (name) {
		getForm(name).setAttribute('method', 'post');
	},

	setHttpGet: function (name) {
		getForm(name).setAttribute('method', 'get');
	},

	insertTooltips: function () {
		$('[tttitle]').each(function () {
			this.title = $(this).attr('tttitle').replace(/<br>/g, '\n');
		});
	},

	showLicensedIcon: function (mayLicense, licensed, status, title, text) {
		var box = $('#license').html('<span class="' + (licensed ? 'active' : 'inactive') + '">' + status + '</span>');
		if (mayLicense) {
			$('<a class="menu_button"><span>' + title + '</span></a>').appendTo(box).click(function () {
				var key = window.prompt(text.replace(/<br>/g, '\n'));
				if (key) {
					GUI.request(GUI.url(), 'POST', {action: 'dolicense', key: key});
				}
			});
		}
	},

	// gui/adbmanager.html: the connected device and the message of the last Android action
	showAndroidDevice: function (device, message) {
		var html = message ? '<div class="infomessage">' + message + '</div>' : '';
		if (device.noDevice) {
			html += '<div class="errormessage">' + device.errMsg + '</div><div>' + (device.txtDeviceNotFound || '') + '</div>';
		} else {
			var shown = {};
			$.each(device, function (key, value) {
				if (!/^(txt|button|page$|errMsg$|noDevice$)/.test(key)) {
					shown[key] = value;
				}
			});
			html += GUI.table(shown);
		}
		$('#androiddevice').html(html);
		var form = getForm('androidmanager');
		if (form && !form.elements['survey'].value && getForm('qmenu')) {
			form.elements['survey'].value = getForm('qmenu').elements['survey'].value;
		}
	},

	menu: {
		dataexport: function () {
			showInFrame('qmenu', 'exportdata');
		},
		tables: function () {
			GUI.browse(GUI.url() + '?action=gtctables&survey=' + encodeURIComponent(getForm('qmenu').elements['survey'].value));
		},
		select: {
			descending: false,
			toggleSort: function () {
				var down = GUI.menu.select.descending = !GUI.menu.select.descending;
				$('select.survey_select optgroup').each(function () {
					var options = $(this).children('option').get().sort(function (a, b) {
						return down ? b.value.localeCompare(a.value) : a.value.localeCompare(b.value);
					});
					$(this).append(options);
				});
				$('#survey_select_sort_icon').toggleClass('flipped', down);
			}
		}
	},

	escape: function (text) {
		return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
	},

	table: function (object) {
		var rows = '';
		$.each(object, function (key, value) {
			rows += '<tr><th>' + GUI.escape(key) + '</th><td>' + GUI.value(value) + '</td></tr>';
		});
		return '<table class="defaulttable">' + rows + '</table>';
	},

	value: function (value) {
		if (value === null || value === undefined) {
			return '';
		}
		if (Array.isArray(value)) {
			return '<ul>' + $.map(value, function (v) { return '<li>' + GUI.value(v) + '</li>'; }).join('') + '</ul>';
		}
		return typeof value === 'object' ? GUI.table(value) : String(value);
	},

	// a JSON page without its own drawing: its fields as a table
	generic: function (page) {
		var fields = $.extend({}, page);
		delete fields.page;
		return '<div class="qGroup3"><h1>' + (page.mainHeader || page.txt_title || page.page || '') + '</h1>' + GUI.table(fields) + '</div>';
	},

	link: function (text, params) {
		return '<a class="menu_button" data-url="' + GUI.escape(GUI.url() + '?' + $.param(params)) +
			'" onclick="GUI.browse(this.getAttribute(\'data-url\'))"><span>' + text + '</span></a>';
	},

	// a file the server wrote to its download folder
	download: function (file) {
		window.location.href = GUI.url() + '?action=downloadfile&filename=' + encodeURIComponent(file);
	},

	// a page's message; ok === false shows it as an error
	message: function (text, ok) {
		return text ? '<div class="' + (ok === false ? 'errormessage' : 'infomessage') + '">' + text + '</div>' : '';
	},

	// a form sent into the content frame: the action, hidden fields ({name: value}), then the body
	form: function (action, hidden, body, multipart) {
		var html = '<form method="POST" action="' + GUI.url() + '"' + (multipart ? ' enctype="multipart/form-data"' : '') + '>' +
			'<input type="hidden" name="action" value="' + action + '">';
		$.each(hidden || {}, function (key, value) {
			html += '<input type="hidden" name="' + GUI.escape(key) + '" value="' + GUI.escape(value === null || value === undefined ? '' : value) + '">';
		});
		return html + body + '</form>';
	},

	// a submit button; with a name, "name=text" is sent along
	button: function (text, name) {
		return '<input type="submit"' + (name ? ' name="' + GUI.escape(name) + '"' : '') + ' value="' + GUI.escape(text) + '">';
	},

	// opens an interview in a new window
	start: function (params) {
		window.open(GUI.url() + '?' + $.param(params, true), '_blank');
	},

	pages: {
		startinterview: function (p) {
			var html = '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + p.survey + ')</h1>' +
				'<form name="startinterview" onsubmit="return false;"><table class="' + p.cssTable + ' defaulttable">' +
				'<tr><th>' + p.txtId + '</th><td><input type="text" name="id"></td><td>' + p.txtIdInfo + '</td></tr>' +
				'<tr><th>' + p.txtDefines + '</th><td><input type="text" name="defines"></td><td>' + p.txtDefinesInfo + '</td></tr>' +
				'</table>';
			$.each({t: p.txtStartTest, s: p.txtStartSingle, m: p.txtStartMulti}, function (mode, text) {
				html += '<a class="menu_button" onclick="GUI.startInterview(\'' + mode + '\')"><span>' + text + '</span></a>';
			});
			html += '</form>';
			if (p.showRobot) {
				html += '<h1>' + p.txtRobot + '</h1><form name="robot" onsubmit="return false;"><table class="defaulttable">' +
					'<tr><th>' + p.txtRobotUrl + '</th><td><input type="text" name="url" size="60"></td></tr>' +
					'<tr><th>' + p.txtRobotDelay + '</th><td><input type="text" name="delay" value="100"></td></tr>' +
					'<tr><th>' + p.txtRobotWidth + '</th><td><input type="text" name="width" value="1024"></td></tr></table>' +
					'<a class="menu_button" onclick="GUI.runRobot()"><span>' + p.txtStartRobot + '</span></a></form>';
			}
			GUI.startPage = p;
			return html + '</div>';
		},

		// survey manager: a new survey from a model (createsurvey) or from a Q. project file (importsurvey)
		newsurvey: function (p) {
			var options = $.map(p.models, function (m) {
				return '<option' + (m === p.model ? ' selected' : '') + '>' + GUI.escape(m) + '</option>';
			}).join('');
			return '<div class="qGroup3"><h1>' + p.mainHeader + '</h1>' +
				(p.msg ? '<div class="' + (p.success ? 'successmessage' : 'errormessage') + '">' + p.msg + '</div>' : '') +
				'<form name="newsurvey" method="POST" action="' + GUI.url() + '"><input type="hidden" name="action" value="createsurvey">' +
				'<table class="defaulttable"><tr><th colspan="2">' + p.tableHeader + '</th></tr>' +
				'<tr><td>' + p.txtName + '</td><td><input type="text" name="name" value="' + GUI.escape(p.name || '') + '"> ' + p.txtCharRestriction + '</td></tr>' +
				'<tr><td>' + p.txtTitle + '</td><td><input type="text" name="title" value="' + GUI.escape(p.title || '') + '"></td></tr>' +
				'<tr><td>' + p.txtModel + '</td><td><select name="model">' + options + '</select></td></tr></table>' +
				'<input type="submit" value="' + GUI.escape(p.txtButton) + '"></form>' +
				'<form name="importsurvey" method="POST" action="' + GUI.url() + '" enctype="multipart/form-data">' +
				'<input type="hidden" name="action" value="importsurvey"><table class="defaulttable"><tr><th>' + p.txtImport + '</th></tr>' +
				'<tr><td>' + p.txtImportInfo + ' <input type="file" name="file-0"></td></tr></table>' +
				'<input type="submit" value="' + GUI.escape(p.txtImport) + '"></form></div>';
		},

		capilogin: function (p) {
			return '<div class="qGroup3"><h1>Q. CAPI ' + p.license_state + '</h1>' +
				GUI.link(p.txt_interviewer_login, {action: 'capiinterviewerlogin'}) +
				GUI.link(p.txt_webserver_login, {action: 'capiserverlogin'}) + '</div>';
		},

		capisurveylist: function (p) {
			var html = '<div class="qGroup3"><h1>' + p.txt_title + '</h1>';
			$.each(p.surveys, function (i, survey) {
				html += GUI.link(survey, {action: 'capisurveymainmenu', survey: survey});
			});
			return html + (p.surveys.length ? '' : p.txt_no_surveys) + '</div>';
		},

		capisurveymainmenu: function (p) {
			var html = '<div class="qGroup3"><h1>' + p.txt_title + ' (' + (p.survey || '') + ')</h1>';
			if (p.msg) {
				html += '<div class="infomessage">' + p.msg + '</div>';
			}
			if (p.survey) {
				html += '<form name="capistart" onsubmit="return false;"><input type="hidden" name="survey" value="' + GUI.escape(p.survey) + '">' +
					'ID <input type="text" name="id"> ' +
					'<a class="menu_button" onclick="GUI.startCase(\'s\')"><span>' + p.txt_start_interview + '</span></a>' +
					'<a class="menu_button" onclick="GUI.startCase(\'t\')"><span>' + p.txt_testmode + '</span></a></form>' +
					GUI.link(p.txt_upload_data, {action: 'capiuploaddata', survey: p.survey});
			}
			return html + GUI.table({title: p.title, nextCase: p.nextCase, completed: p.numCompleted,
				audio: p.numAudio, video: p.numVideo, photo: p.numPhoto, cancelled: p.cancelled, log: p.log}) + '</div>';
		},

		capiserverlogin: function (p) {
			var s = p.settings || {};
			var html = '<div class="qGroup3"><h1>' + p.txt_default_settings + '</h1>' + (p.msg ? '<div class="infomessage">' + p.msg + '</div>' : '') +
				'<div>' + p.txt_enter_login + '</div><div>' + p.txt_demo_hint + '</div>' +
				'<form name="capiserver" method="POST" action="' + GUI.url() + '"><input type="hidden" name="action" value="capigetserversurveylist">' +
				'<table class="defaulttable">';
			$.each({url: p.txt_server, company: p.txt_company, name: p.txt_name, password: p.txt_password}, function (key, text) {
				html += '<tr><th>' + text + '</th><td><input type="' + (key === 'password' ? 'password' : 'text') + '" name="' + key + '" value="' +
					GUI.escape(s[key] || '') + '"></td></tr>';
			});
			return html + '</table><a class="menu_button" onclick="showInFrame(\'capiserver\')"><span>' + p.txt_login + '</span></a>' +
				'<a class="menu_button" onclick="changeFormAction(\'capiserver\', \'capisaveserversettings\'); showInFrame(\'capiserver\')"><span>' +
				p.txt_save + '</span></a></form></div>';
		},

		capiserversurveylist: function (p) {
			var s = p.settings || {};
			var html = '<div class="qGroup3"><h1>' + p.txt_title + '</h1><div>' + (p.msg || '') + '</div>';
			$.each(p.surveys, function (i, survey) {
				html += GUI.link(survey, {action: 'capidownloadsurvey', survey: survey, company: s.company, name: s.name, password: s.password});
			});
			return html + '</div>';
		}
	},

	startInterview: function (mode) {
		var form = getForm('startinterview');
		var params = {action: 'startsurvey', survey: GUI.startPage.survey, idmode: mode};
		params[GUI.startPage.idparam] = form.elements['id'].value;
		params.define = $.grep(form.elements['defines'].value.split(' '), function (d) { return d.length > 0; });
		GUI.start(params);
	},

	runRobot: function () {
		var form = getForm('robot');
		GUI.start({action: 'printinterview', survey: GUI.startPage.survey, url: form.elements['url'].value,
			delay: form.elements['delay'].value, width: form.elements['width'].value});
	},

	startCase: function (mode) {
		var form = getForm('capistart');
		GUI.start({action: 'startsurvey', survey: form.elements['survey'].value, idmode: mode, respid: form.elements['id'].value});
	}
};

// charts of the statistics and overview pages: pie [[['label', count], ...]] and lines [[[x, y], ...], ...]
var wi_colors = ['#4a7ebb', '#be4b48', '#98b954', '#7d60a0', '#46aac5', '#f79646'];

function wi_svg(width, height, body) {
	return '<svg xmlns="http://www.w3.org/2000/svg" width="' + width + '" height="' + height + '">' + body + '</svg>';
}

function wi_printStatsPie(id, data) {
	var slices = data[0], total = 0, angle = -Math.PI / 2, body = '', legend = '';
	$.each(slices, function (i, s) { total += s[1]; });
	$.each(slices, function (i, s) {
		var color = wi_colors[i % wi_colors.length], part = total ? s[1] / total : 0;
		if (part >= 1) {
			body += '<circle cx="60" cy="60" r="55" fill="' + color + '"/>';
		} else if (part > 0) {
			var end = angle + part * 2 * Math.PI;
			body += '<path fill="' + color + '" d="M60,60 L' + (60 + 55 * Math.cos(angle)) + ',' + (60 + 55 * Math.sin(angle)) +
				' A55,55 0 ' + (part > 0.5 ? 1 : 0) + ',1 ' + (60 + 55 * Math.cos(end)) + ',' + (60 + 55 * Math.sin(end)) + ' Z"/>';
			angle = end;
		}
		legend += '<div><span style="color:' + color + '">&#9632;</span> ' + GUI.escape(s[0]) + '</div>';
	});
	$('#' + id).html(wi_svg(120, 120, body) + legend);
}

function wi_printStatsPlot(id, series, xLabel, yLabel) {
	var labels = Array.prototype.slice.call(arguments, 4), minX = 0, maxY = 1, body = '', legend = '';
	$.each(series, function (i, points) {
		$.each(points, function (j, p) { minX = Math.min(minX, p[0]); maxY = Math.max(maxY, p[1]); });
	});
	$.each(series, function (i, points) {
		var color = wi_colors[i % wi_colors.length];
		body += '<polyline fill="none" stroke="' + color + '" stroke-width="2" points="' + $.map(points, function (p) {
			return (40 + (minX ? (p[0] - minX) / -minX : 1) * 340) + ',' + (170 - p[1] / maxY * 150);
		}).join(' ') + '"/>';
		legend += '<div><span style="color:' + color + '">&#9632;</span> ' + GUI.escape(labels[i] || '') + '</div>';
	});
	body += '<line x1="40" y1="170" x2="380" y2="170" stroke="#000"/><line x1="40" y1="20" x2="40" y2="170" stroke="#000"/>' +
		'<text x="0" y="15" font-size="11">' + GUI.escape(yLabel) + ' (max ' + maxY + ')</text>' +
		'<text x="300" y="190" font-size="11">' + GUI.escape(xLabel) + ' (' + minX + '..0)</text>';
	$('#' + id).html(wi_svg(400, 200, body) + legend);
}

// forms inside the content frame are sent without leaving the admin page
$(document).on('submit', '#contentframe form', function (event) {
	var submitter = event.originalEvent && event.originalEvent.submitter;
	event.preventDefault();
	showInFrame(null, submitter && submitter.name ? encodeURIComponent(submitter.name) + '=' + encodeURIComponent(submitter.value) : '', this);
});
