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

	// the answer is shown in #contentframe, or, given done, done() is called instead
	request: function (url, method, data, done) {
		var options = {url: url, type: method || 'GET', data: data, dataType: 'text'};
		if (data instanceof FormData) {
			options.processData = false;
			options.contentType = false;
		}
		$.ajax(options).done(function (text, status, xhr) {
			if (done) {
				done();
			} else {
				GUI.show(text, xhr.getResponseHeader('Content-Type') || '');
			}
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
			GUI.fileMenu(frame);
		}
		GUI.insertTooltips();
		window.scrollTo(0, 0);
	},

	// the file menu's upload forms (fileupload: survey files or media): a file chooser and a button each; the upload
	// answers with an empty body, then the survey's file menu is shown again
	fileMenu: function (frame) {
		frame.find('form').has('input[name=action][value=fileupload]').append('<input type="file" name="file" required> ' + GUI.button('Upload'))
			.submit(function (event) {
				var menu = GUI.url() + '?' + $.param({action: 'filemenu', survey: this.elements['surveyname'].value});
				event.preventDefault();
				event.stopPropagation();
				GUI.request(this.getAttribute('action'), 'POST', new FormData(this), function () {
					GUI.browse(menu);
				});
			});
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
			form.elements['survey'].value = GUI.menuSurvey();
		}
	},

	menu: {
		dataexport: function () {
			showInFrame('qmenu', 'exportdata');
		},
		tables: function () {
			GUI.browse(GUI.url() + '?action=gtctables&survey=' + encodeURIComponent(GUI.menuSurvey()));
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

	// a plain link whose answer the browser opens in a new window: a file to download, a print or a read-only case
	openLink: function (text, params) {
		return '<a class="menu_button" target="_blank" href="' + GUI.escape(GUI.url() + '?' + $.param(params)) + '"><span>' + text + '</span></a>';
	},

	// the survey chosen in the admin menu (pages that don't carry it)
	menuSurvey: function () {
		return getForm('qmenu').elements['survey'].value;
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
				'<tr><td>' + p.txtImportInfo + ' <input type="file" name="file-0" required></td></tr></table>' +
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
		},

		// Configure: status and title (setsurveystatus), script check, file downloads, the survey's sub-pages (files, users,
		// reporting, quotas, IDs, languages), print, reset, export, archive and delete (confirmed with the login)
		editsurvey: function (p) {
			var s = {survey: p.survey};
			var sub = function (text, action) {
				return GUI.link(text, {action: action, survey: p.survey});
			};
			// a form the browser sends itself (a download, or the print page in a new window), not into the content frame
			var direct = function (action, body, target) {
				return '<form method="GET" action="' + GUI.url() + '"' + (target ? ' target="' + target + '"' : '') +
					' onsubmit="event.stopPropagation()"><input type="hidden" name="action" value="' + action + '">' +
					'<input type="hidden" name="survey" value="' + GUI.escape(p.survey) + '">' + body + '</form>';
			};
			var html = '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ')</h1>' + GUI.message(p.msg) +
				'<h1>' + p.txtGeneralSettings + '</h1>' +
				GUI.form('setsurveystatus', s, '<table class="defaulttable"><tr><th>' + p.txtStatus + '</th><td><select name="status">' +
					'<option value="1"' + (p.active ? ' selected' : '') + '>' + p.txtActivate + '</option>' +
					'<option value="0"' + (p.active ? '' : ' selected') + '>' + p.txtDeactivate + '</option></select></td></tr>' +
					'<tr><th>' + p.txtTitle + '</th><td><input type="text" name="title" value="' + GUI.escape(p.title || '') + '"></td></tr></table>' +
					GUI.button(p.txtSave, 'setstatus')) +
				GUI.form('checkskript2', s, 'whitelist <input type="text" name="whitelist"> ' + GUI.button(p.txtScriptCheck)) +
				sub(p.txtFilesystem, 'filemenu') + sub(p.txtUserAssign, 'userassign') + sub(p.txtReporting, 'editreporting') +
				sub(p.txtQuota, 'quotamenu') + sub(p.txtIds, 'idmenu') +
				(p.offerLanguages ? GUI.link(p.txtLanguages, {action: 'adminmenu', survey: p.survey, translation: ''}) : '') +
				'<h1>' + p.txtDownloads + '</h1>' +
				GUI.openLink(p.txtExpandedScript, {action: 'expandskript', survey: p.survey}) +
				GUI.openLink(p.txtLrs, {action: 'createlrs', survey: p.survey}) +
				GUI.openLink(p.txtLogfile, {action: 'getlogfile', survey: p.survey}) +
				direct('exportjson', 'lrs <input type="text" name="lrs"> define <input type="text" name="define"> ' +
					'<label><input type="checkbox" name="textreplacements"> textreplacements</label> <input type="submit" value="JSON">') +
				'<h1>' + p.txtPrint + '</h1><div>' + p.txtPrintParams + '<br>' + p.txtPrintParamsEx + '</div>' +
				direct('printquestionnaire', '<input type="text" name="append" size="60"> <input type="submit" value="' + GUI.escape(p.txtPrint) + '">', '_blank') +
				'<h1>' + p.txtResetSurvey + '</h1><div>' + p.txtResetInfo + '</div>' +
				GUI.form('setsurveystatus', s, '<label><input type="checkbox" name="sure"> ' + p.txtSure + '</label> ' + GUI.button(p.txtReset, 'reset')) +
				'<h1>' + p.txtExportSurvey + '</h1><div>' + p.txtExportInfo + '</div>' + sub(p.txtExport, 'exportsurvey');
			if (p.offerArchiving) {
				html += '<h1>' + p.txtArchiveSurvey + '</h1><div>' + p.txtArchiveInfo + '</div>' + GUI.form('archivesurvey', s, GUI.button(p.txtArchive));
			}
			return html + '<h1>' + p.txtDeleteSurvey + '</h1><div>' + p.txtDeleteInfo + '</div>' +
				GUI.form('deletesurvey', s, '<table class="defaulttable">' +
					'<tr><th>' + p.txtCompany + '</th><td><input type="text" name="company"></td></tr>' +
					'<tr><th>' + p.txtName + '</th><td><input type="text" name="name"></td></tr>' +
					'<tr><th>' + p.txtPassword + '</th><td><input type="password" name="password"></td></tr></table>' +
					GUI.button(p.txtDelete)) + '</div>';
		},

		// reporting setup of the menu's survey: the reporting sheets shown (savereporting), the GTC table of each login
		// (savegtctableassign, tab_<login id>), the GTC files to download and a file to upload (gtcfileupload, file-0)
		reportingsetup: function (p) {
			var survey = GUI.menuSurvey();
			var s = {survey: survey};
			var sheets = '', tabs = '', files = '';
			// the sheets decide the menu's reporting buttons: draw the menu again
			if (p.reloadMenu) {
				$('#menu').load(GUI.url() + '?' + $.param({action: 'admin', survey: survey}) + ' #menu > *');
			}
			$.each(p.repSettings, function (i, r) {
				sheets += '<tr><td><input type="checkbox" name="' + r.type + '"' + (r.activated ? ' checked' : '') + '></td><td>' + r.type + '</td></tr>';
			});
			$.each(p.tabAssign, function (i, t) {
				tabs += '<tr><th>' + GUI.escape(t.userId) + '</th><td><input type="text" name="tab_' + GUI.escape(t.userId) + '" value="' +
					GUI.escape(t.tabFilename || '') + '"></td><td>' +
					(t.tabExists ? GUI.openLink(GUI.escape(t.tabFilename), {action: 'getfile', survey: survey, location: 'gtc', filename: t.tabFilename}) : '') + '</td></tr>';
			});
			$.each(p.gtcFiles, function (i, f) {
				files += GUI.openLink(GUI.escape(f), {action: 'getfile', survey: survey, location: 'gtc', filename: f});
			});
			return '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(survey) + ')</h1>' + GUI.message(p.msg) +
				'<h1>' + p.headerRepSettings + '</h1>' +
				GUI.form('savereporting', s, '<table class="defaulttable">' + sheets + '</table>' + (p.editable ? GUI.button(p.buttonSave) : '')) +
				'<h1>' + p.headerSpecificTables + '</h1>' +
				GUI.form('savegtctableassign', s, '<table class="defaulttable">' + tabs + '</table>' + (p.editable ? GUI.button(p.buttonSave) : '')) +
				'<h1>' + p.headerGtcFiles + '</h1><div>' + files + '</div>' +
				(p.editable ? GUI.form('gtcfileupload', s, p.txt_select_files + ' <input type="file" name="file-0" required> <input type="submit" value="' +
					GUI.escape(p.buttonUpload) + '" onclick="return confirm(' + GUI.escape(JSON.stringify(p.fileUploadMsg)) + ')">', true) : '') + '</div>';
		},

		// Data / Export: the numbers of cases and the way to them (editnative), rebuilding the data files (rebuilddata),
		// downloads of the data (downloaddata) and of open texts and media (exportopenmedia; remember, description,
		// exclude, additionalvars), the script's database tables (exportdbtable), the column map and the var.inc
		exportdata: function (p) {
			var survey = {survey: p.survey};
			var cancelled = '<label><input type="checkbox" name="cancelled"> ' + p.cancelled + '</label> ';
			var formats = function (list) {
				return $.map(list, function (f) {
					return '<button type="submit" name="format" value="' + f[0] + '">' + f[1] + '</button>';
				}).join(' ');
			};
			var counts = {};
			counts[p.completed] = p.numCompleted;
			counts[p.cancelled] = p.numCancelled;
			counts[p.ignored] = p.numIgnored;
			var html = '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ')</h1>' +
				$.map(p.errLog || [], function (e) { return GUI.message(e, false); }).join('');
			if (p.offerNativeData) {
				html += '<h2>' + p.headerNativeData + '</h2>' + p.num + GUI.table(counts) +
					GUI.link(p.headerNativeData, {action: 'editnative', survey: p.survey});
			}
			if (p.offerDownloadTable) {
				var tags = $.map(p.exportTags || [], function (t) {
					return '<label><input type="checkbox" name="exclude" value="' + GUI.escape(t) + '"> ' + GUI.escape(t) + '</label><br>';
				}).join('');
				// the variables of the column map: its lines start with the name ("__maxcol" closes it)
				var vars = $.map(p.colmap || [], function (line) {
					var name = line.split(' ')[0];
					return name && name !== '__maxcol' ? '<option>' + GUI.escape(name) + '</option>' : null;
				}).join('');
				html += '<h2>' + p.txtType + ' (' + p.enc_utf8 + ')</h2>' +
					GUI.form('downloaddata', survey, cancelled + formats([['ASCII', p.ascii], ['CSVGTC', p.csv]].concat(p.offerSPSS ? [['SPSS', p.spss]] : []))) +
					(p.offerSPSS ? '' : GUI.message(p.txtNoGTC)) + GUI.link(p.rebuild, {action: 'rebuilddata', survey: p.survey}) +
					'<h2>' + p.titleOpnDownload + '</h2>' + GUI.form('exportopenmedia', survey, '<table class="defaulttable">' +
						'<tr><th>' + p.txtRememberCases + '</th><td><input type="checkbox" name="remember"> ' +
						'<input type="text" name="description" placeholder="' + GUI.escape(p.txtInsertDescription) + '"></td></tr>' +
						'<tr><th>' + p.txtExcludeCases + '</th><td>' + tags + '</td></tr>' +
						'<tr><th>' + p.txtAddVariables + '</th><td><select name="additionalvars" multiple>' + vars + '</select></td></tr>' +
						'<tr><th>' + p.txtType + '</th><td>' + cancelled + formats([['CSV', p.textcsv], ['OPN', p.textopn], ['AUDIO', p.audio],
							['VIDEO', p.video], ['PHOTO', p.photo], ['MISC', p.misc]]) + '</td></tr></table>') +
					'<div>' + p.txtFeatureNA + '</div><h2>' + p.txtDBContent + '</h2>';
				$.each(p.dbTables || {}, function (connection, tables) {
					$.each(tables, function (i, table) {
						html += GUI.link(GUI.escape(table), {action: 'exportdbtable', survey: p.survey, connection: connection, table: table});
					});
				});
				html += GUI.link(p.txtReloadDBs, {action: 'adminmenu', exportdata: '', survey: p.survey});
			}
			if (p.offerColmap) {
				html += '<h2>' + p.headerColmap + '</h2><div>' + (p.colmap ? p.colmapLastModified : p.colmapMissing) + '</div>' +
					GUI.link(p.headerColmap, {action: 'editcolmap', survey: p.survey});
			}
			if (p.offerVarinc) {
				var v = p.varIncSettings;
				html += '<h2>' + p.headerVarInc + '</h2><div>' + v.txtType + ': ' + v.type + ', ' + v.txtLanguage + ': ' + GUI.escape(v.lrsLabel) +
					' (' + v.varIncLastModified + ')</div>' + GUI.link(p.headerVarInc, {action: 'editvarinc', survey: p.survey});
			}
			return html + '</div>';
		},

		// the column map colmap.lst: build it from the script (rebuildcolmap), download it (downloadcolmap), upload one (uploadcolmap)
		editcolmap: function (p) {
			var survey = {survey: GUI.menuSurvey()};
			return '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(survey.survey) + ')</h1>' +
				'<div class="' + p.infoCss + '">' + p.infoMessage + '</div>' +
				$.map(p.errLog || [], function (e) { return GUI.message(e, false); }).join('') +
				(p.triggerDownload ? GUI.message(p.startingDownloadMsg) : '') +
				GUI.link(p.buttonRebuild, $.extend({action: 'rebuildcolmap'}, survey)) +
				GUI.link(p.buttonDownload, $.extend({action: 'downloadcolmap'}, survey)) +
				GUI.form('uploadcolmap', survey, p.txt_select_file + ' <input type="file" name="file-0" required> ' + GUI.button(p.buttonUpload), true) +
				(p.colmap && p.colmap.length ? '<pre class="editcolmaptable">' + GUI.escape(p.colmap.join('\n')) + '</pre>' : p.colmapMissing) + '</div>';
		},

		// the GESStabs var.inc: build it with its settings (rebuildvarinc: type, lrs, deletehtml, writecomments), download it (downloadvarinc)
		editvarinc: function (p) {
			var survey = {survey: GUI.menuSurvey()}, v = p.varIncSettings;
			var options = function (list, selected) {
				return $.map(list, function (o) {
					return '<option' + (o === selected ? ' selected' : '') + '>' + GUI.escape(o) + '</option>';
				}).join('');
			};
			return '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(survey.survey) + ')</h1>' +
				'<div class="' + p.infoCss + '">' + p.infoMessage + '</div>' + (p.triggerDownload ? GUI.message(p.startingDownloadMsg) : '') +
				GUI.form('rebuildvarinc', survey, '<table class="defaulttable"><tr><th colspan="2">' + v.txtSettings + '</th></tr>' +
					'<tr><td>' + v.txtType + '</td><td><select name="type">' + options(v.types, v.type) + '</select></td></tr>' +
					'<tr><td>' + v.txtLanguage + '</td><td><select name="lrs">' + options(v.lrsFiles, v.lrsLabel) + '</select></td></tr>' +
					'<tr><td>' + v.txtRemoveHTML + '</td><td><input type="checkbox" name="deletehtml"' + (v.deleteHTML ? ' checked' : '') + '></td></tr>' +
					'<tr><td>' + v.txtWriteComments + '</td><td><input type="checkbox" name="writecomments"' + (v.writeComments ? ' checked' : '') + '></td></tr>' +
					'</table>' + GUI.button(p.buttonRebuild)) +
				GUI.link(p.buttonDownload, $.extend({action: 'downloadvarinc'}, survey)) + '<div>' + v.varIncLastModified + '</div>' +
				(p.varinc.length ? '<pre class="editvarinctable">' + GUI.escape(p.varinc.join('\n')) + '</pre>' : p.varincMissing) + '</div>';
		},

		// the survey's cases (editnative), listed by their case number: its variables (editcase), a read-only view
		// (startreadonly) and a print (printcase) of it, both with the case's key, and its deletion (deletecase)
		editdata: function (p) {
			GUI.dataPage = p;
			var rows = '';
			$.each(Object.keys(p.datasets).sort(function (a, b) { return a - b; }), function (i, lfd) {
				var d = p.datasets[lfd], keys = {survey: p.survey, lfd: d.lfd};
				rows += '<tr><td>' + GUI.escape(lfd) + '</td><td>' + GUI.escape(d.respid) + '</td><td>' + GUI.escape(d.date) + '</td><td>' +
					(d.isBrkDat ? 'brk' : 'cmpl') + '</td><td>' + d.numBreaks + '</td><td>' +
					GUI.link(p.txtEdit, {action: 'editcase', survey: p.survey, lfd: lfd}) +
					GUI.openLink(p.txtView, $.extend({action: 'startreadonly'}, keys)) + GUI.openLink(p.txtPrint, $.extend({action: 'printcase'}, keys)) +
					'</td><td>' + GUI.form('deletecase', {survey: p.survey, lfd: lfd}, '<label tttitle="' + GUI.escape(p.txtDeleteCaseRequest) + '">' +
						'<input type="checkbox" required> ' + p.txtConfirm + '</label> ' + GUI.button(p.txtDelete)) + '</td></tr>';
			});
			return '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ')</h1>' + (p.title ? '<div>' + GUI.escape(p.title) + '</div>' : '') +
				GUI.message(p.msg) + '<h2>' + p.txtNoDataAvailable + '</h2><table class="defaulttable"><tr><th>' + p.txtCase + '</th><th>' + p.txtRespid +
				'</th><th>' + p.txtStart + '</th><th>' + p.txtStatus + '</th><th>' + p.txtBreaks + '</th><th></th><th>' + p.txtDeleteCase + '</th></tr>' +
				rows + '</table></div>';
		},

		// the variables of a case (editcase, after savevariable); when editable, each is saved on its own (savevariable: lfd, name, value)
		editcase: function (p) {
			var t = GUI.dataPage, rows = '';
			$.each(Object.keys(p.variables).sort(), function (i, name) {
				var value = p.variables[name] === null || p.variables[name] === undefined ? '' : p.variables[name];
				rows += '<tr><td>' + GUI.escape(name) + '</td><td>' + (p.editable ? GUI.form('savevariable', {survey: p.survey, lfd: p.lfd, name: name},
					'<input type="text" name="value" size="60" value="' + GUI.escape(value) + '"> ' + GUI.button(t.txtSave)) : GUI.escape(value)) + '</td></tr>';
			});
			return '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ', ' + GUI.escape(p.lfd) + ')</h1>' + GUI.message(p.msg, p.success) +
				GUI.link(t.mainHeader, {action: 'editnative', survey: p.survey}) +
				'<table class="defaulttable"><tr><th>' + p.txtVariable + '</th><th>' + p.txtContent + '</th></tr>' + rows + '</table></div>';
		},

		// the GTC tables of the login's tab file (gtctables) with the tabulator's errors: each result type it makes (showgtctable,
		// tabletype); html is shown here, the Excel and PDF files open in a new window
		gtcselection: function (p) {
			var html = '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ')</h1>' +
				$.map(p.err || [], function (e) { return GUI.message(GUI.escape(e), false); }).join('');
			$.each(p.results || [], function (i, type) {
				var params = {action: 'showgtctable', survey: p.survey, tabletype: type};
				html += type === p.type_html ? GUI.link(type, params) : GUI.openLink(type, params);
			});
			return html + '</div>';
		},

		// the support files of docPath: each is opened with openfile (location doc, filename)
		doc: function (p) {
			return '<div class="qGroup3"><h1>' + p.mainHeader + '</h1><h2>' + p.helpfiles + '</h2>' + $.map(p.files || [], function (f) {
				return GUI.link(GUI.escape(f), {action: 'openfile', location: 'doc', filename: f});
			}).join('') + '</div>';
		},

		// respondent IDs (showid and the ID actions): generate (generateids) or upload IDs (uploadids) and preloads
		// (uploadpreloads), the ID list (idspagedatatable, drawn by GUI.idsList) with its state change (changerespidstate)
		// and delete (removerespid), validation (validateids), the downloads and deleting all IDs or preloads (clearid)
		showids: function (p) {
			var s = {survey: p.survey}, r = p.uploadResult;
			var html = '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ')</h1>' + GUI.message(p.msg, p.success);
			if (p.changed !== undefined) {
				html += GUI.message(p.txt_edit + ' ' + p.txt_id + ': ' + (p.changed ? 'OK' : p.txt_input_invalid), p.changed);
			}
			if (p.removed !== undefined) {
				html += GUI.message(p.txt_del + ' ' + p.txt_id + ': ' + (p.removed ? 'OK' : p.txt_input_invalid), p.removed);
			}
			if (r) {
				html += '<table class="defaulttable"><tr><th colspan="3">' + p.txt_upload_summary + '</th></tr>';
				$.each([[p.txt_ids, p.txt_added, r.idsAdded], [p.txt_ids, p.txt_ignored, r.idsIgnored], [p.txt_preloads, p.txt_added, r.preloadsAdded],
						[p.txt_preloads, p.txt_ignored, r.preloadsIgnored], [p.txt_preloads, p.txt_merged, r.preloadsMerged]], function (i, row) {
					html += '<tr><th>' + row[0] + ' ' + row[1] + '</th><td>' + row[2].length + '</td><td>' + GUI.escape(row[2].join(', ')) + '</td></tr>';
				});
				html += '</table>' + $.map(r.errLog, function (e) { return GUI.message(GUI.escape(e), false); }).join('');
			}
			if (p.validate) {
				html += '<table class="defaulttable"><tr><th colspan="3">' + p.txt_validation_result + ': ' + (p.errEntries || []).length + ' ' +
					p.txt_invalid_states + '</th></tr><tr><th>' + p.txt_id + '</th><th>' + p.txt_state + '</th><th>' + p.txt_validation_result + '</th></tr>';
				$.each(p.errEntries || [], function (i, e) {
					html += '<tr><td>' + GUI.escape(e.id) + '</td><td>' + e.state + '</td><td>' + e.stateByData + '</td></tr>';
				});
				html += '</table>';
			}
			html += '<h1>' + p.txt_add_ids + '</h1><div>' + p.txt_add_ids_info + '</div>' +
				GUI.form('generateids', s, '<table class="defaulttable"><tr><th colspan="2">' + p.txt_generator + '</th></tr>' +
					'<tr><td>' + p.txt_amount + '</td><td><input type="text" name="amount"></td></tr>' +
					'<tr><td>' + p.txt_type + '</td><td><label><input type="radio" name="type" value="alpha" checked>' + p.txt_alpha + '</label> ' +
					'<label><input type="radio" name="type" value="numeric">' + p.txt_numeric + '</label></td></tr>' +
					'<tr><td>' + p.txt_rangefrom + '</td><td><input type="text" name="rangefrom"></td></tr>' +
					'<tr><td>' + p.txt_rangeto + '</td><td><input type="text" name="rangeto"></td></tr></table>' + GUI.button(p.txt_add)) +
				GUI.form('uploadids', s, '<table class="defaulttable"><tr><th colspan="2">' + p.txt_csv_upload + ' (' + p.txt_oneperrow + ')</th></tr>' +
					'<tr><td>' + p.txt_type + '</td><td><select name="multi"><option value="false">' + p.txt_singles + '</option>' +
					'<option value="true">' + p.txt_multis + '</option></select></td></tr>' +
					'<tr><td>' + p.txt_csv_select + '</td><td><input type="file" name="file-0" required></td></tr></table>' + GUI.button(p.buttonUpload), true) +
				GUI.form('uploadpreloads', s, '<table class="defaulttable"><tr><th colspan="2">' + p.txt_preloads + ' (' + p.txt_csv_upload + ')</th></tr>' +
					'<tr><td>' + p.txt_csv_select + '</td><td><input type="file" name="file-0" required></td></tr></table>' + GUI.button(p.buttonUpload), true);
			var states = $.map(p.states, function (state) { return '<option>' + state + '</option>'; }).join('');
			html += '<h1>' + p.txt_ids + '</h1><div id="idslist"><input type="text" name="search"> <select name="state"><option value=""></option>' + states +
				'</select> <label><input type="checkbox" name="single" checked>' + p.txt_singles + '</label> <label><input type="checkbox" name="multi" checked>' +
				p.txt_multis + '</label> <input type="button" value="' + GUI.escape(p.txt_ids) + '" onclick="GUI.idsList(0)"><div class="idrows"></div></div>' +
				GUI.link(p.txt_validation_result, {action: 'validateids', survey: p.survey}) +
				GUI.openLink(p.txt_singles, {action: 'downloadsingles', survey: p.survey}) + GUI.openLink(p.txt_multis, {action: 'downloadmultis', survey: p.survey});
			html += '<h1>' + p.txt_del_ids + '</h1><div>' + p.txt_del_ids_info + '</div>' +
				GUI.form('clearid', s, '<table class="defaulttable"><tr><th colspan="2">' + p.txt_del_ids_type + '</th></tr>' +
					'<tr><td colspan="2"><label><input type="radio" name="type" value="ids" checked>' + p.txt_ids + '</label> ' +
					'<label><input type="radio" name="type" value="preloads">' + p.txt_preloads + '</label></td></tr>' +
					'<tr><th colspan="2">' + p.txt_enter_login + '</th></tr>' +
					'<tr><td>' + p.txtCompany + '</td><td><input type="text" name="company"></td></tr>' +
					'<tr><td>' + p.txtName + '</td><td><input type="text" name="name"></td></tr>' +
					'<tr><td>' + p.txtPassword + '</td><td><input type="password" name="password"></td></tr></table>' + GUI.button(p.txt_del));
			GUI.idsPage = p;
			setTimeout(function () { GUI.idsList(0); });
			return html + '</div>';
		},

		// the quota menu (quotamenu): the quotas; to edit: edit selected (changequota page) or delete selected (editquota),
		// add (addquota) and re-count (countquota)
		quotamenu: function (p) {
			var html = '<div class="qGroup3"><h1>' + p.mainHeader + ' (' + GUI.escape(p.survey) + ')</h1>';
			if (!p.quotas.length) {
				return html + '<div>' + p.txtNoQuota + '</div>' + (p.isEditable ? GUI.link('Add', {action: 'addquota', survey: p.survey}) : '') + '</div>';
			}
			var rows = '<tr>' + (p.isEditable ? '<th></th>' : '') + '<th>' + p.txtName + '</th><th>' + p.txtDescription + '</th><th>' + p.txtActual +
				'</th><th>' + p.txtTarget + '</th><th>' + p.txtUsers + '</th></tr>';
			$.each(p.quotas, function (i, q) {
				rows += '<tr>' + (p.isEditable ? '<td><input type="checkbox" name="var' + (i + 1) + '" value="' + GUI.escape(q.name) + '"></td>' : '') +
					'<td>' + GUI.escape(q.name) + '</td><td>' + GUI.escape(q.desc || '') + '</td><td>' + q.current + '</td><td>' + q.target + '</td><td>' +
					GUI.escape((q.users || []).join(' ')) + '</td></tr>';
			});
			rows = '<table class="defaulttable">' + rows + '</table>';
			if (!p.isEditable) {
				return html + rows + '</div>';
			}
			return html + GUI.form('editquota', {survey: p.survey, num: p.quotas.length}, rows + GUI.button(p.txtEditSelected, 'edit') + ' ' +
				GUI.button(p.txtDeleteSelected, 'delete') + '<label><input type="checkbox" name="confirm" value="yes">Yes, I\'m sure.</label>') +
				GUI.link('Add', {action: 'addquota', survey: p.survey}) + GUI.link('Re-count', {action: 'countquota', survey: p.survey}) + '</div>';
		},

		// the selected quotas to change (editquota edit): target and description of each, saved by changequota
		changequota: function (p) {
			var rows = '<tr><th>' + p.txtName + '</th><th>' + p.txtDescription + '</th><th>' + p.txtCurrent + '</th><th>' + p.txtTarget + '</th></tr>';
			$.each(p.quotas, function (i, q) {
				rows += '<tr><td>' + GUI.escape(q.name) + '</td><td><input type="text" name="' + GUI.escape(q.name + '_qd_desc') + '" value="' +
					GUI.escape(q.desc || '') + '"></td><td>' + q.current + '</td><td><input type="text" name="' + GUI.escape(q.name) + '" value="' + q.target + '"></td></tr>';
			});
			return '<div class="qGroup3"><h1>' + p.title + ' (' + GUI.escape(p.survey) + ')</h1>' +
				GUI.form('changequota', {survey: p.survey, summary: p.fromSummary ? 'qsum' : ''},
					'<table class="defaulttable">' + rows + '</table>' + GUI.button(p.txtSave)) + '</div>';
		},

		// a message of the server (showError): its log
		error: function (p) {
			return '<div class="qGroup3"><h1>' + p.mainHeader + '</h1>' + $.map(p.log, function (line) { return GUI.message(line, false); }).join('') + '</div>';
		},

		// the answer to a licence key (dolicense): the message and, while licensed, licensee, end and ID
		licenseresult: function (p) {
			return '<div class="qGroup3">' + GUI.message(p.msg, p.success) +
				(p.licensee !== undefined ? GUI.table({licensee: p.licensee, enddate: p.enddate, id: p.id}) : '') + '</div>';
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
	},

	// the ID list of the IDs page: a page of 20 IDs from start (idspagedatatable), filtered by the list's fields;
	// each single ID can get a new state (changerespidstate), each ID can be deleted (removerespid)
	idsList: function (start) {
		var p = GUI.idsPage, box = $('#idslist'), length = 20;
		$.ajax({url: GUI.url(), type: 'POST', dataType: 'json', data: {action: 'idspagedatatable', survey: p.survey, start: start, length: length,
			'search[value]': box.find('[name=search]').val(), state: box.find('[name=state]').val(),
			single: box.find('[name=single]').prop('checked'), multi: box.find('[name=multi]').prop('checked')}}).done(function (t) {
			var rows = '<tr><th>' + p.txt_id + '</th><th>' + p.txt_type + '</th><th>' + p.txt_state + '</th>' +
				$.map((p.preloadHeader || []).slice(1), function (name) { return '<th>' + GUI.escape(name) + '</th>'; }).join('') + '<th></th></tr>';
			$.each(t.data, function (i, row) {
				var multi = row[1] === 'M', id = {survey: p.survey, id: row[0]};
				var states = $.map(p.states, function (state) { return '<option' + (state === row[2] ? ' selected' : '') + '>' + state + '</option>'; }).join('');
				rows += '<tr><td>' + GUI.escape(row[0]) + '</td><td>' + (multi ? p.txt_multis : p.txt_singles) + '</td><td>' + row[2] + '</td>' +
					$.map(row.slice(4), function (value) { return '<td>' + GUI.escape(value) + '</td>'; }).join('') + '<td>' +
					(multi ? '' : GUI.form('changerespidstate', id, '<select name="state" title="' + GUI.escape(p.txt_change_info) + '">' + states + '</select>' +
						GUI.button(p.txt_edit))) +
					'<a class="menu_button" data-url="' + GUI.escape(GUI.url() + '?' + $.param($.extend({action: 'removerespid', multi: multi}, id))) +
					'" data-confirm="' + GUI.escape(p.txt_del_info.replace(/<br>/g, '\n')) +
					'" onclick="if (window.confirm(this.getAttribute(\'data-confirm\'))) GUI.browse(this.getAttribute(\'data-url\'))"><span>' + p.txt_del + '</span></a></td></tr>';
			});
			box.find('.idrows').html('<table class="defaulttable">' + rows + '</table>' + (t.data.length ? start + 1 : 0) + ' - ' + (start + t.data.length) +
				' / ' + t.recordsFiltered + ' (' + t.recordsTotal + ') ' +
				(start > 0 ? '<input type="button" value="&lt;" onclick="GUI.idsList(' + Math.max(0, start - length) + ')">' : '') +
				(start + length < t.recordsFiltered ? '<input type="button" value="&gt;" onclick="GUI.idsList(' + (start + length) + ')">' : ''));
		});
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
