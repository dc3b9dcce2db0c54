// The documentation page: reads window.smileDoc, filled by data/*.js and data/modules/*.js, and shows the
// project (#) or one module (#module/<name>). Plain DOM, no build step.
(function () {
  var doc = window.smileDoc || {modules: {}};
  var meta = doc.meta || {name: '', libs: [], imports: [], exports: [], bundles: []};

  function el(tag, attrs, children) {
    var e = document.createElement(tag);
    Object.keys(attrs || {}).forEach(function (k) { e.setAttribute(k, attrs[k]); });
    (children || []).forEach(function (c) { if (c != null) e.appendChild(typeof c === 'string' ? document.createTextNode(c) : c); });
    return e;
  }

  function table(head, rows) {
    return el('table', {}, [el('tr', {}, head.map(function (h) { return el('th', {}, [h]); }))].concat(rows.map(function (r) {
      return el('tr', {}, r.map(function (c) { return el('td', {}, [c]); }));
    })));
  }

  function moduleLink(name) { return el('a', {href: '#module/' + name}, [name]); }

  function components(title, list) {
    if (!list || !list.length) return null;
    return el('div', {}, [el('h3', {}, [title]), table(['Name', 'Version', 'Modules'], list.map(function (c) {
      return [c.name, c.version, c.modules.map(function (m) { return m.name + ' (' + m.type.toLowerCase() + ')'; }).join(', ')];
    }))]);
  }

  function projectPage() {
    var frame = el('iframe', {src: 'project_desc.html', class: 'desc'});
    var store = (doc.store || {modules: []}).modules;
    var withDoc = store.some(function (m) { return m.doc; });
    var parts = [el('h1', {}, [meta.name]), frame, el('h2', {}, ['Modules']),
      table(['Module', 'Type', 'Section', 'Version'].concat(withDoc ? ['Description'] : []), store.map(function (m) {
        return [moduleLink(m.name), m.type.toLowerCase(), m.group, m.version].concat(withDoc ? [m.doc] : []);
      }))];
    if (meta.libs.length) parts.push(el('h3', {}, ['Libraries']), el('p', {}, [meta.libs.join(', ')]));
    parts.push(components('Imported components', meta.imports), components('Components', meta.exports), components('Bundles', meta.bundles));
    if (meta.showCode && meta.exports.length) {
      parts.push(el('h3', {}, ['Importing a component']), el('pre', {}, [meta.exports.map(function (c) {
        return 'import-component ' + meta.name + '-' + c.name + '-' + c.version + ' (' + c.modules.map(function (m) { return m.name; }).join(', ') + ')';
      }).join('\n')]));
    }
    if (doc.stat) {
      parts.push(el('h2', {}, ['Statistics']), table(['Type', 'Of', 'Number', 'Per module'], [].concat.apply([], doc.stat.info.map(function (i) {
        return i.items.filter(function (n) { return n.modules.length; }).map(function (n) {
          return [i.name.toLowerCase(), n.name, String(n.count), n.modules.map(function (m) { return m.name + ': ' + m.count; }).join(', ')];
        });
      }))));
    }
    return parts;
  }

  function modulePage(name) {
    var m = doc.modules[name];
    var details = (doc.details || {})[name] || {dependsOn: []};
    if (!m) return [el('h1', {}, [name]), el('p', {}, ['This module has no page.'])];
    var parts = [el('h1', {}, [m.name + ' ', el('span', {class: 'type'}, [m.type.toLowerCase()])])];
    if (m.doc) parts.push(el('p', {}, [m.doc]));
    if (details.packageName) parts.push(el('p', {}, ['Package: ', el('code', {}, [details.packageName])]));
    if (details.dependsOn.length) {
      var deps = el('p', {}, ['Depends on: ']);
      details.dependsOn.forEach(function (d, i) { if (i) deps.appendChild(document.createTextNode(', ')); deps.appendChild(moduleLink(d.name)); });
      parts.push(deps);
    }
    m.sections.filter(function (s) { return s.items.length; }).forEach(function (s) {
      parts.push(el('h2', {}, [s.title]));
      s.items.forEach(function (item) {
        parts.push(el('h3', {}, [item.name]));
        if (item.doc) parts.push(el('p', {}, [item.doc]));
        if (item.rows.length) parts.push(table(['Name', 'Type', 'Description'], item.rows));
      });
    });
    return parts;
  }

  function sidebar() {
    var nav = el('nav', {}, [el('a', {href: '#', class: 'project'}, [meta.name])]);
    var group = null;
    (doc.sidebar || []).forEach(function (m) {
      if (m.group !== group) { group = m.group; nav.appendChild(el('h4', {}, [group])); }
      nav.appendChild(el('a', {href: '#module/' + m.name}, [m.name + ' ', el('span', {class: 'type'}, [m.type.toLowerCase()])]));
    });
    return nav;
  }

  function show() {
    var hash = decodeURIComponent(location.hash.replace(/^#/, ''));
    var main = el('main', {}, hash.indexOf('module/') === 0 ? modulePage(hash.substring(7)) : projectPage());
    document.body.innerHTML = '';
    document.body.appendChild(sidebar());
    document.body.appendChild(main);
    document.title = meta.name + ' documentation';
  }

  // project_desc.html tells its height, so the description frame needs no scroll bar
  window.addEventListener('message', function (e) {
    var frame = document.querySelector('iframe.desc');
    if (frame && typeof e.data === 'number') frame.style.height = (e.data + 20) + 'px';
  });
  window.addEventListener('hashchange', show);
  window.addEventListener('DOMContentLoaded', show);
})();
