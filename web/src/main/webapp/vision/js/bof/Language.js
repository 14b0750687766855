// 界面文字，由 GbkJsp 按用户的语言替换
var Language = {
	order : '${Order}',
	remove : '${Delete}'
};
