/* Puts the chart objects that the report page lists into their places. */
function setCtrlInnerHTML(ctrl, html) {
	if (ctrl) {
		ctrl.innerHTML = html;
	}
}
