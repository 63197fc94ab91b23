/*
 * Interview pages (a survey's text/template.html): the functions and objects the generated screen
 * calls. The form is named "test" and posts to SurveyServlet.
 */

// counters of the graphical button scripts: n numbers the questions, minValuesReached[i] tells
// whether question i has the answers it needs
var n = 0;
var minValuesReached = [];

function submitForm(form) {
	if (QDot.preSubmit(true)) {
		form.submit();
	}
}

// shows the screen again in another language (languages.lst: "name file")
function changeLanguage(file) {
	var form = document.forms['test'];
	form.elements['action'].value = 'changelang';
	$('<input type="hidden" name="file">').val(file).appendTo(form);
	form.submit();
}

function handleContinueButton() {
	var done = true;
	for (var i = 0; i < minValuesReached.length; i++) {
		if (minValuesReached[i] === false) {
			done = false;
		}
	}
	$('#continuebutton').prop('disabled', !done);
}

function mouseOverPreview(event, src) {
	var layer = $('#mouseOverLayer');
	if (layer.length === 0) {
		layer = $('<div id="mouseOverLayer"><img></div>').appendTo('body');
	}
	layer.find('img').attr('src', src);
	layer.css({left: event.pageX + 15, top: event.pageY + 15}).show();
}

function mouseOutPreview(id) {
	$('#' + id).hide();
}

// answering by keyboard: a question's codes are typed and taken with Enter
var keyboard = {
	autoComplete: false,
	autoFocus: false,
	autoCheck: false,
	questions: [],
	setAutoComplete: function (on) { keyboard.autoComplete = on; },
	setAutoFocus: function (on) { keyboard.autoFocus = on; },
	setAutoCheck: function (on) { keyboard.autoCheck = on; },
	addQuestion: function (name, type, codes) {
		keyboard.questions.push({name: name, type: type, codes: codes});
	},
	handleKeyBoardActivation: function () {
		if (keyboard.autoFocus) {
			$('form[name=test] :input:visible:enabled').not('[type=submit]').first().focus();
		}
		QDot.keyboard.activate();
	}
};

var QDot = {
	preSubmit: function (checked) {
		return true;
	},

	keyboard: {
		typed: '',
		active: false,
		// digits choose the code of the first question's field, Enter sends the screen
		activate: function () {
			if (QDot.keyboard.active) {
				return;
			}
			QDot.keyboard.active = true;
			$(document).on('keydown', function (event) {
				if ($(event.target).is('input[type=text], input[type=number], textarea')) {
					return;
				}
				var q = keyboard.questions[0];
				if (event.key >= '0' && event.key <= '9' && q) {
					QDot.keyboard.typed += event.key;
					var field = $('[name="' + q.name + 's"][value="' + QDot.keyboard.typed + '"], [name="' + q.name + '_' + QDot.keyboard.typed + 'm"]');
					if (field.length) {
						field.prop('checked', true);
						QDot.keyboard.typed = '';
						if (keyboard.autoCheck) {
							submitForm(document.forms['test']);
						}
					}
				} else if (event.key === 'Enter') {
					$('#continuebutton').click();
				} else {
					QDot.keyboard.typed = '';
				}
			});
		}
	},

	// upload question: a file field "<q>f" next to the hidden field "<q>o" that holds the stored name
	fileupload: {
		maxSizes: {},
		txtFileViolation: {},
		extensions: {},
		create: function (name) {
			var input = $('<input type="file">').attr('name', name + 'f');
			var anchor = $('#qdiv_' + name);
			if (anchor.length) {
				anchor.append(input);
			} else {
				input.insertAfter($('[name="' + name + 'o"]').last());
			}
			input.on('change', function () {
				var file = this.files[0];
				if (!file) {
					return;
				}
				var max = QDot.fileupload.maxSizes[name], allowed = QDot.fileupload.extensions[name];
				var ext = file.name.lastIndexOf('.') >= 0 ? file.name.substring(file.name.lastIndexOf('.')).toLowerCase() : '';
				if ((max > 0 && file.size > max * 1024) || (allowed && $.inArray(ext, allowed.split(',')) < 0)) {
					alert($('<div>').html(QDot.fileupload.txtFileViolation[name] || '').text());
					this.value = '';
				}
			});
		}
	},

	// numeric question with a data list: search the list and fill the question's fields with the chosen codes
	dbSel: {
		request: {list: '', minInput: 1, param: 'text', survey: ''},
		allowDuplicates: false,
		matchFromLineStart: false,
		txtInput: '',
		txtChoice: '',
		txtNoResult: '',
		create: function (q) {
			var sel = QDot.dbSel, req = $.extend({}, sel.request), opts = {dup: sel.allowDuplicates, start: sel.matchFromLineStart};
			var fields = $('input[name^="' + q + '_"][name$="n"]');
			var box = $('<div class="dbsel"><div>' + sel.txtInput + ' <input type="text" class="dbselinput"></div>' +
				'<div class="dbselresult"></div><div>' + sel.txtChoice + '</div><ul class="dbselchoice"></ul></div>');
			box.insertAfter(fields.last().closest('table').length ? fields.last().closest('table') : fields.last());
			var query = function (data, done) {
				$.getJSON('SurveyServlet', $.extend({action: 'readfromdatalist', survey: req.survey, name: req.list, param: req.param},
					opts.start ? {matchFromLineStart: 1} : {}, data), done);
			};
			var showChoice = function () {
				var list = box.find('.dbselchoice').empty();
				fields.each(function () {
					var field = this;
					if (field.value) {
						query({value: field.value}, function (items) {
							var text = items.length ? items[0].text : field.value;
							$('<li>').text(text + ' ').append($('<a href="#">x</a>').click(function () {
								field.value = '';
								showChoice();
								return false;
							})).appendTo(list);
						});
					}
				});
			};
			box.find('.dbselinput').on('input', function () {
				var text = this.value, result = box.find('.dbselresult').empty();
				if (text.length < req.minInput) {
					return;
				}
				query({input: text}, function (items) {
					if (!items.length) {
						result.text(sel.txtNoResult);
					}
					$.each(items, function (i, item) {
						$('<div class="dbselitem">').text(item.text).appendTo(result).click(function () {
							var code = String(item.label);
							var taken = fields.filter(function () { return this.value === code; }).length > 0;
							var free = fields.filter(function () { return !this.value; }).first();
							if ((opts.dup || !taken) && free.length) {
								free.val(code);
								showChoice();
							}
						});
					});
				});
			});
			showChoice();
		}
	}
};

// graphical numeric question: draws the fields "<q>_<code>n" the script describes
var gNumQ = {
	create: function (q) {
		var table = $('<table class="numqtable"></table>');
		if (q.m_qtitle) {
			$('<caption class="qtitle">').html(q.m_qtitle).appendTo(table);
		}
		$.each(q.m_numQlabels, function (i, label) {
			var row = $('<tr class="numqrow">').appendTo(table);
			if (label.m_isText) {
				$('<td colspan="4" class="tltext">').html(label.m_text[0]).appendTo(row);
				return;
			}
			$('<td class="vltext">').html(label.m_text[0] || '').appendTo(row);
			var input = $('<input class="numinput">').attr({type: label.inpType || 'text', name: label.m_name, size: label.m_size}).val(label.m_value);
			$('<td>').append(input).appendTo(row);
			$('<td class="vltext">').html(label.m_text[1] || '').appendTo(row);
			var extra = $('<td>').appendTo(row);
			if (label.hasOpen) {
				$('<input type="text">').attr('name', q.m_qname + '.' + label.labelcode + '.open').val(label.openText).appendTo(extra);
			}
			if (label.hasAbstention) {
				$('<label>').append($('<input type="checkbox">').prop('checked', label.m_value !== '' && Number(label.m_value) === label.m_naVal)
					.change(function () { input.val(this.checked ? label.m_naVal : ''); })).append(' ' + q.noAnswerLabel).appendTo(extra);
			}
			if (label.hasError) {
				row.addClass('numerror');
			}
		});
		var script = document.currentScript;
		if (script) {
			table.insertBefore(script);
		} else {
			table.appendTo('#qdiv_' + q.m_qname);
		}
	}
};

// decision lab: features are chosen in order, each chosen feature offers its characteristics;
// the fields "<q>_<code>m" carry the order of the choices
var qDecisionLab = {
	layout: [],
	create: function (features) {
		var box = $('<div class="decisionlab"></div>'), rank = 0;
		$.each(features, function (i, f) {
			rank = Math.max(rank, f.index + 1);
			if (f.selectedCharacteristic) {
				rank = Math.max(rank, f.selectedCharacteristic.index + 1);
			}
		});
		var choose = function (input) {
			input.val(++rank);
		};
		$.each(features, function (i, f) {
			var div = $('<div class="dlfeature">').appendTo(box);
			var hidden = $('<input type="hidden">').attr('name', f.qname + '_' + f.number + 'm').val(f.selected ? f.index + 1 : '').appendTo(div);
			$('<label>').append($('<input type="checkbox">').prop('checked', f.selected).change(function () {
				if (this.checked) {
					choose(hidden);
				} else {
					hidden.val('');
				}
				submitForm(document.forms['test']);
			})).append(' ' + f.text).appendTo(div);
			$.each(f.characteristics, function (j, c) {
				var field = $('<input type="hidden">').attr('name', f.qname + '_' + c.number + 'm').val(c.index >= 0 ? c.index + 1 : '').appendTo(div);
				$('<label class="dlcharacteristic">').append($('<input type="radio">').attr('name', 'dl_' + f.qname + '_' + f.number)
					.prop('checked', c.index >= 0).change(function () {
						div.find('input[type=hidden]').not(hidden).val('');
						choose(field);
					})).append(' ' + c.text).appendTo(div);
			});
		});
		var script = document.currentScript;
		if (script) {
			box.insertBefore(script);
		} else {
			box.appendTo('form[name=test]');
		}
	}
};
