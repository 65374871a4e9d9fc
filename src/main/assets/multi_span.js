// Marks the verses from..to of a chapter page (the <p id="vN"> of html/*.html), scrolled to the first.
function markVerses(from, to) {
  var old = document.querySelectorAll('.mark');
  for (var i = 0; i < old.length; i++) old[i].classList.remove('mark');
  for (var n = to; n >= from; n--) {
    var p = document.getElementById('v' + n);
    if (p) { p.classList.add('mark'); if (n == from) p.scrollIntoView(); }
  }
}
