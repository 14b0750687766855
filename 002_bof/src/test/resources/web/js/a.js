// comment
var text = '${Delete}';
