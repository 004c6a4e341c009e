(function () {
  'use strict';

  var HINTS = {
    connected: 'Core Network Secured', disconnected: 'Disconnected', offLine: 'Offline', backoffDelay: 'Backoff Delay',
    startingConnection: 'Securing Core Network', askingForReplicator: 'Asking for Replicator',
    startingSalutations: 'Starting Salutations', waitingForIPAddress: 'Waiting for IP Address'
  };
  var commands = [];

  function $(id) { return document.getElementById(id); }

  function request(url, body) {
    var options = body === undefined ? {} : {
      method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body)
    };
    return fetch(url, options).then(function (response) {
      return response.json().then(function (json) {
        if (!response.ok) throw new Error(json.message || response.statusText);
        return json;
      });
    });
  }

  function show(id, text, isError) {
    $(id).textContent = text;
    $(id).className = isError ? 'error' : '';
  }

  function hms(seconds) {
    seconds = Math.max(0, Math.floor(seconds));
    var pad = function (n) { return (n < 10 ? '0' : '') + n; };
    return pad(Math.floor(seconds / 3600)) + ':' + pad(Math.floor(seconds / 60) % 60) + ':' + pad(seconds % 60);
  }

  function renderReport(r) {
    var rows = [
      ['Initialized', r.a ? 'yes' : 'no'],
      ['Logged in', r.b ? 'yes' : 'no'],
      ['Core network', HINTS[r.c] || 'Service Unavailable'],
      ['Replicator address', r.x || ''],
      ['Connected', r.s ? hms((Date.now() - r.s) / 1000) : 'Not Connected'],
      ['HyperNet name', r.g || ''],
      ['HyperSpace IP', r.u || ''],
      ['Email', r.h || ''],
      ['Endpoint type', r.l || ''],
      ['Version', (r.e || '') + ' / MiviVia ' + (r.f || '')]
    ];
    var status = $('status');
    status.textContent = '';
    rows.forEach(function (row) {
      var dt = document.createElement('dt');
      var dd = document.createElement('dd');
      dt.textContent = row[0];
      dd.textContent = row[1];
      status.appendChild(dt);
      status.appendChild(dd);
    });
    var body = $('endpoints');
    body.textContent = '';
    (r.w || []).forEach(function (e) {
      var tr = document.createElement('tr');
      [e.l, e.h, e.b, e.o ? 'yes' : 'no', hms(e.c || 0), e.d, e.e].forEach(function (value) {
        var td = document.createElement('td');
        td.textContent = value === undefined || value === null ? '' : value;
        tr.appendChild(td);
      });
      body.appendChild(tr);
    });
  }

  function setOnline(online) {
    $('connection').textContent = online ? 'Online' : 'Offline';
    $('connection').className = online ? 'online' : 'offline';
  }

  function connectStatus(path) {
    var socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + path);
    var pinger = setInterval(function () { socket.send('ping'); }, 20000);
    socket.onmessage = function (event) {
      if (event.data === 'pong') return;
      var message = JSON.parse(event.data);
      if (message.type === 'systemStatusReport') {
        setOnline(true);
        renderReport(message.report);
      } else if (message.type === 'offline') {
        setOnline(false);
      }
    };
    socket.onclose = function () {
      clearInterval(pinger);
      setOnline(false);
      setTimeout(function () { connectStatus(path); }, 2000);
    };
  }

  function loadConfig() {
    return request('/web-api/config').then(function (config) {
      $('agent-name').textContent = config.agentName;
      $('version').textContent = config.applicationVersion || '';
      $('core-address').value = config.coreAddress || '';
      $('email-section').hidden = !config.federationAgent;
      connectStatus(config.webSocketPath || '/ws/system-status');
    });
  }

  function selectedCommand() {
    return commands[$('command').selectedIndex];
  }

  function renderParams() {
    var command = selectedCommand();
    var params = $('command-params');
    params.textContent = '';
    if (!command) return;
    $('command-description').textContent = command.description || command.header || '';
    command.params.forEach(function (param) {
      var input = document.createElement('input');
      input.name = param.name;
      input.placeholder = param.name;
      input.title = param.description || param.name;
      params.appendChild(input);
    });
  }

  function loadCommands() {
    return request('/api/commands').then(function (catalog) {
      commands = catalog.commands.sort(function (a, b) {
        return (a.category + a.id).localeCompare(b.category + b.id);
      });
      commands.forEach(function (command) {
        var option = document.createElement('option');
        option.textContent = (command.category ? command.category + ': ' : '') + command.id;
        $('command').appendChild(option);
      });
      renderParams();
    });
  }

  function runCommand(event) {
    event.preventDefault();
    var command = selectedCommand();
    var query = new URLSearchParams();
    Array.prototype.forEach.call($('command-params').querySelectorAll('input'), function (input) {
      query.append(input.name, input.value);
    });
    var url = '/api/command/' + encodeURIComponent(command.id) + (command.params.length ? '?' + query : '');
    request(url).then(function (json) {
      show('command-output', JSON.stringify(json.result, null, 2));
    }, function (error) {
      show('command-output', error.message, true);
    });
  }

  function saveCoreAddress(event) {
    event.preventDefault();
    request('/web-api/core-address/save', { coreAddress: $('core-address').value }).then(function (json) {
      show('core-result', json.result.message, !json.result.success);
    }, function (error) {
      show('core-result', error.message, true);
    });
  }

  function requestEmailValidation(event) {
    event.preventDefault();
    request('/web-api/email-validation/request', { emailAddress: $('email-address').value }).then(function (json) {
      show('email-result', json.message);
    }, function (error) {
      show('email-result', error.message, true);
    });
  }

  function loadEvents() {
    return request('/web-api/sentinel/events').then(function (json) {
      var flags = [];
      if (json.firewallDetected) flags.push('Firewall detected');
      if (json.loadBalancerBlocked) flags.push('Load balancer blocked');
      if (json.emailValidationBlocked) flags.push('Email validation blocked');
      if (json.noIpAddresses) flags.push('No IP addresses');
      $('sentinel-flags').textContent = flags.join(', ');
      var list = $('events');
      list.textContent = '';
      json.events.forEach(function (e) {
        var item = document.createElement('li');
        var box = document.createElement('input');
        box.type = 'checkbox';
        box.value = e.id;
        item.appendChild(box);
        item.appendChild(document.createTextNode(' ' + new Date(e.timestamp).toLocaleString() + ' [' + e.type + '] ' + e.description));
        list.appendChild(item);
      });
    });
  }

  function deleteEvents() {
    var ids = Array.prototype.map.call($('events').querySelectorAll('input:checked'), function (box) { return box.value; });
    if (ids.length) request('/web-api/sentinel/events/delete', { ids: ids }).then(loadEvents);
  }

  $('command').addEventListener('change', renderParams);
  $('command-form').addEventListener('submit', runCommand);
  $('core-form').addEventListener('submit', saveCoreAddress);
  $('email-form').addEventListener('submit', requestEmailValidation);
  $('events-delete').addEventListener('click', deleteEvents);
  loadConfig();
  loadCommands();
  loadEvents();
  setInterval(loadEvents, 10000);
})();
