/* 네이티브 브릿지: 화면이 등록한 WNInterface 객체의 wnCommonInterface(method, JSON 배열) 를 부른다 */
(function (w) {
	w.wnCommonInterface = function (method) {
		var params = Array.prototype.slice.call(arguments, 1);
		return w.WNInterface.wnCommonInterface(method, JSON.stringify(params));
	};
})(window);
