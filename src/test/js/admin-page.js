// The admin page as a browser runs it (jsdom): logs in, works through the pages gui.js draws and sends their forms
// and links. Usage: node admin-page.js http://host:port/SurveyServlet (a server with cases of the demo survey).
// Exits non-zero with the failed check.
const { JSDOM, CookieJar } = require('jsdom');
const { implForWrapper } = require('jsdom/lib/jsdom/living/generated/utils.js');
const servlet = process.argv[2];

function check(condition, what) {
	if (!condition) {
		throw new Error('failed: ' + what);
	}
}

(async () => {
	const jar = new CookieJar();
	const login = await fetch(servlet, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
		body: 'action=initiallogin&company=demo&name=admin&password=admin'});
	for (const cookie of login.headers.getSetCookie()) {
		await jar.setCookie(cookie, servlet);
	}
	const dom = await JSDOM.fromURL(servlet + '?action=admin&survey=demo', {cookieJar: jar, runScripts: 'dangerously', resources: 'usable'});
	const w = dom.window;
	await new Promise(resolve => w.addEventListener('load', resolve));
	const $ = w.jQuery;
	w.scrollTo = () => {};
	const downloads = [];
	w.GUI.download = file => downloads.push(file);
	// the content frame once every request has been answered
	const frame = () => new Promise(resolve => {
		const wait = setInterval(() => {
			if (!$.active) {
				clearInterval(wait);
				setTimeout(() => resolve($('#contentframe').text().replace(/\s+/g, ' ')), 50);
			}
		}, 20);
	});
	const form = action => $('#contentframe form').filter((i, f) => f.elements['action'].value === action).get(0);
	const send = (action, button) => form(action).requestSubmit($(form(action)).find(button || '[type=submit]').get(0));
	const link = action => $('#contentframe a').filter((i, a) => ($(a).attr('data-url') || '').indexOf('action=' + action + '&') >= 0).get(0).click();

	// Configure: the survey is deactivated and activated again through the status form
	w.showInFrame('qmenu', 'edit');
	await frame();
	form('setsurveystatus').elements['status'].value = '0';
	send('setsurveystatus');
	check((await frame()).includes('Title and state saved') && $('#contentframe select[name=status]').val() === '0', 'deactivate');
	form('setsurveystatus').elements['status'].value = '1';
	send('setsurveystatus');
	check((await frame()) && $('#contentframe select[name=status]').val() === '1', 'activate');

	// Data / Export: the column map is built, then the CSV of the cases is downloaded
	w.GUI.menu.dataexport();
	await frame();
	link('editcolmap');
	await frame();
	link('rebuildcolmap');
	check((await frame()).includes('colmap.lst saved'), 'rebuild colmap');
	w.GUI.menu.dataexport();
	await frame();
	send('downloaddata', 'button[value=CSVGTC]');
	await frame();
	check(downloads.length === 1, 'download started');
	const csv = await (await fetch(servlet + '?action=downloadfile&filename=' + encodeURIComponent(downloads[0]))).text();
	check(csv.includes('"r7"') && csv.includes('"r8"'), 'CSV holds the cases');

	// IDs: three IDs are generated and listed
	w.GUI.browse(w.GUI.url() + '?action=showid&survey=demo');
	await frame();
	form('generateids').elements['amount'].value = '3';
	send('generateids');
	await frame();
	await frame();
	check($('#idslist .idrows tr').length === 4, 'IDs listed');

	// Quotas: a quota is added, then its target changed
	w.GUI.browse(w.GUI.url() + '?action=addquota&survey=demo');
	await frame();
	$('#contentframe textarea').val('owners 10 "car owners"');
	$('#contentframe input[type=button]').get(0).click();
	check((await frame()).includes('owners car owners 0 10'), 'quota added');
	w.GUI.browse(w.GUI.url() + '?action=quotamenu&survey=demo');
	await frame();
	$(form('editquota')).find('[name=var1]').prop('checked', true);
	send('editquota', '[name=edit]');
	await frame();
	form('changequota').elements['owners'].value = '25';
	send('changequota');
	check((await frame()).includes('owners car owners 0 25'), 'quota target changed');

	// Survey files: a script chosen in the file menu's upload form is stored, the menu is shown again, and the script
	// check reads the new script (two screens instead of the demo's four)
	w.showInFrame('qmenu', 'edit');
	await frame();
	link('filemenu');
	await frame();
	const upload = $('#contentframe form').has('input[value=surveytextrequest]');
	implForWrapper(upload.find('input[type=file]').get(0).files).push(implForWrapper(new w.File(['datawritecondition = true;\n' +
		'singleq q1; text = "One"; labels = 1 "yes" 2 "no";\nsingleq q2; text = "Two"; labels = 1 "yes" 2 "no";\n' +
		'block main = (q1, q2);\n'], 'skript.q')));
	upload.get(0).requestSubmit(upload.find('[type=submit]').get(0));
	check(/Filemenu \(demo\).* skript\.q /.test(await frame()), 'file menu shown again');
	w.GUI.browse(w.GUI.url() + '?action=checkskript2&survey=demo');
	check((await frame()).includes('(2 Screens)'), 'uploaded script used');
	w.close();
})().catch(error => {
	console.error(error.message);
	process.exit(1);
});
