// Marks one verse of a chapter page (the <p id="vN"> of html/*.html) and scrolls to it.
function markVerse(n) {
  var old = document.querySelectorAll('.mark');
  for (var i = 0; i < old.length; i++) old[i].classList.remove('mark');
  var p = document.getElementById('v' + n);
  if (p) { p.classList.add('mark'); p.scrollIntoView(); }
}
