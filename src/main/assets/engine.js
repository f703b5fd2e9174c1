/*
 * Motor de filtrado de Norvoria Lite. FilterScript lo llama como expresión:
 * (engine)(config, toggles). Oculta lo que piden los toggles con los labels y
 * selectores de la config, avisa cada post oculto a NorvoriaLite.hidden(razón)
 * y pregunta NorvoriaLite.route(url) en cada navegación dentro de la página.
 * Se inyecta dos veces por página (inicio del documento y fin de carga): la
 * segunda no hace nada.
 */
(function (config, toggles) {
  if (window.__norvoriaLite) return;
  window.__norvoriaLite = true;
  var bridge = window.NorvoriaLite;
  var labels = config.labels;
  var selectors = config.selectors;

  function all(root, css) {
    return Array.prototype.slice.call(root.querySelectorAll(css));
  }

  /** Elementos hoja cuyo texto es uno de los labels. */
  function labelled(root, list) {
    return all(root, '*').filter(function (el) {
      return !el.firstElementChild && list.indexOf(el.textContent.trim()) >= 0;
    });
  }

  /** Oculta una vez; solo los posts (con razón) se informan al puente. */
  function hide(el, reason) {
    if (el.hasAttribute('data-norvoria-hidden')) return;
    el.setAttribute('data-norvoria-hidden', reason);
    el.style.setProperty('display', 'none', 'important');
    if (reason) bridge.hidden(reason);
  }

  function hideAll(list) {
    all(document, list.join(',')).forEach(function (el) { hide(el, ''); });
  }

  /** Razón para ocultar un post del feed, o null si se queda. */
  function reasonFor(post, caughtUp) {
    if (toggles.hideAds && labelled(post, labels.sponsored).length) return 'publicidad';
    if (toggles.hideSuggested) {
      if (caughtUp && (caughtUp.compareDocumentPosition(post) & Node.DOCUMENT_POSITION_FOLLOWING)) return 'tras-estas-al-dia';
      if (labelled(post, labels.suggested).length) return 'sugerido';
      if (labelled(post, labels.follow).length) return 'no-seguido';
    }
    if (toggles.hideFeedReels && post.querySelector(selectors.feedReel.join(','))) return 'reel';
    return null;
  }

  function scan() {
    hideAll(selectors.upsell);
    if (toggles.hideReels) hideAll(selectors.reelsEntry);
    if (toggles.searchOnlyExplore && /^\/explore\/(search\/)?$/.test(location.pathname)) hideAll(selectors.exploreTiles);
    // Lo demás es del feed: en un post o un perfil no se toca nada.
    if (location.pathname !== '/') return;
    var caughtUp = labelled(document, labels.caughtUp)[0];
    all(document, 'article:not([data-norvoria-hidden])').forEach(function (post) {
      var reason = reasonFor(post, caughtUp);
      if (reason) hide(post, reason);
    });
    if (!toggles.hideSuggested) return;
    // Bloque sugerido fuera de un post: se sube hasta el hermano de los posts del feed.
    labelled(document, labels.suggested).forEach(function (el) {
      if (el.closest('article, [data-norvoria-hidden]')) return;
      var block = el;
      while (block.parentElement && block.parentElement !== document.body &&
          !block.parentElement.querySelector('article')) block = block.parentElement;
      if (block.parentElement && block.parentElement !== document.body) hide(block, 'bloque-sugerido');
    });
  }

  var pending = false;
  function schedule() {
    if (pending) return;
    pending = true;
    setTimeout(function () { pending = false; scan(); }, 50);
  }

  /** Navegación dentro de la página: el router puede mandar a otra URL. */
  function route() {
    var to = bridge.route(location.href);
    if (to) location.replace(to);
  }
  ['pushState', 'replaceState'].forEach(function (name) {
    var original = history[name];
    history[name] = function () {
      var result = original.apply(this, arguments);
      route();
      schedule();
      return result;
    };
  });
  window.addEventListener('popstate', function () { route(); schedule(); });

  bridge.started();
  new MutationObserver(schedule).observe(document, { childList: true, subtree: true });
  schedule();
})
