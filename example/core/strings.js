goog.provide('example.strings');

example.strings.shout = function(text) {
    return text.toUpperCase() + '!';
};
