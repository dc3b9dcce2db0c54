// project_desc.html: the project's markdown (script#md) as HTML. Headings, lists, code blocks, paragraphs,
// **strong**, *em*, `code` and [links](url); everything else is shown as text.
(function () {
  function esc(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); }
  function inline(s) {
    return esc(s).replace(/`([^`]+)`/g, '<code>$1</code>').replace(/\*\*([^*]+)\*\*/g, '<strong>$1</strong>')
      .replace(/\*([^*]+)\*/g, '<em>$1</em>').replace(/\[([^\]]+)\]\(([^)\s]+)\)/g, '<a href="$2" target="_top">$1</a>');
  }
  var lines = document.getElementById('md').textContent.split('\n');
  var html = [], para = [], list = false, code = false;
  function flush() {
    if (para.length) html.push('<p>' + inline(para.join(' ')) + '</p>');
    if (list) html.push('</ul>');
    para = []; list = false;
  }
  lines.forEach(function (line) {
    var m;
    if (/^```/.test(line)) { flush(); html.push(code ? '</pre>' : '<pre>'); code = !code; }
    else if (code) html.push(esc(line) + '\n');
    else if ((m = /^(#{1,6})\s+(.*)$/.exec(line))) { flush(); html.push('<h' + m[1].length + '>' + inline(m[2]) + '</h' + m[1].length + '>'); }
    else if ((m = /^\s*[-*+]\s+(.*)$/.exec(line))) {
      if (para.length) { html.push('<p>' + inline(para.join(' ')) + '</p>'); para = []; }
      if (!list) { html.push('<ul>'); list = true; }
      html.push('<li>' + inline(m[1]) + '</li>');
    }
    else if (!line.trim()) flush();
    else para.push(line.trim());
  });
  flush();
  if (code) html.push('</pre>');
  var out = document.createElement('div');
  out.innerHTML = html.join('') || '<p>No project description (' + 'the project\'s &lt;ProjectName&gt;.md).</p>';
  document.body.appendChild(out);
  if (window.parent !== window) window.parent.postMessage(document.documentElement.scrollHeight, '*');
})();
