// The page talks to the app only through the WelvilinAndroid bridge.
const pending = new Map();
let nextId = 1;
let config = {};
let report = null;

window.welvilinReply = ({ id, result, error }) => {
  const call = pending.get(id);
  if (!call) return;
  pending.delete(id);
  if (error == null) call.resolve(result);
  else call.reject(Object.assign(new Error(error), { result }));
};

function request(method, args = {}) {
  return new Promise((resolve, reject) => {
    const id = nextId++;
    pending.set(id, { resolve, reject });
    WelvilinAndroid.request(JSON.stringify({ id, method, args }));
  });
}

const $ = (id) => document.getElementById(id);

async function run(task) {
  $('error').textContent = '';
  try {
    await task();
  } catch (error) {
    $('error').textContent = error.message;
  }
}

function showStatus(status) {
  const { state, last_error: lastError, ...rest } = status;
  $('state').textContent = state;
  $('last-error').textContent = lastError ?? '';
  $('status').textContent = JSON.stringify(rest, null, 2);
}

function showConfig(value) {
  config = value;
  $('web-enabled').checked = config.web_enabled;
  for (const box of $('application-list').querySelectorAll('input')) {
    box.checked = config.applications.includes(box.value);
  }
}

async function command(kind, extra = {}) {
  try {
    showStatus(await request('service_command', { command: { kind, ...extra } }));
  } catch (error) {
    if (error.result) showStatus(error.result);
    throw error;
  }
}

function readConfig() {
  const applications = [...$('application-list').querySelectorAll('input:checked')].map((box) => box.value);
  return { ...config, web_enabled: $('web-enabled').checked, applications };
}

async function loadApplications() {
  const { application_filter: filter } = await request('android_capabilities');
  if (!filter) return;
  const installed = await request('list_running_applications');
  for (const name of new Set([...installed, ...config.applications])) {
    const label = document.createElement('label');
    const box = Object.assign(document.createElement('input'), { type: 'checkbox', value: name });
    label.append(box, ` ${name}`);
    $('application-list').append(label, document.createElement('br'));
  }
  $('applications').hidden = false;
  showConfig(config);
}

async function loadNodes() {
  const nodes = await request('fetch_welvilin_nodes');
  $('nodes').replaceChildren(...nodes.map(({ sid, ip, location, hostname }) =>
    Object.assign(document.createElement('li'), { textContent: `${location} #${sid}: ${ip} ${hostname}` })));
}

async function prepareReport() {
  report = null;
  $('send').disabled = true;
  report = await request('prepare_problem_report', {
    description: $('description').value,
    includeRecent: $('include-recent').checked,
  });
  $('report').textContent = JSON.stringify(report, null, 2);
  $('send').disabled = false;
}

async function sendReport() {
  const receipt = await request('submit_problem_report', { report });
  $('receipt').textContent = `Sent: ${receipt.report_id}`;
}

for (const [id, kind] of [['start', 'start'], ['stop', 'stop'], ['purge', 'purge'], ['clear-history', 'clear_history']]) {
  $(id).addEventListener('click', () => run(() => command(kind)));
}
$('save').addEventListener('click', () => run(() => command('configure', { config: readConfig() })));
$('defaults').addEventListener('click', () => run(async () => showConfig(await request('default_config'))));
$('load-nodes').addEventListener('click', () => run(loadNodes));
$('prepare').addEventListener('click', () => run(prepareReport));
$('send').addEventListener('click', () => run(sendReport));

run(async () => {
  await request('set_ui_language', { language: navigator.language });
  const status = await request('service_status');
  showStatus(status);
  showConfig(status.config);
  await loadApplications();
});
