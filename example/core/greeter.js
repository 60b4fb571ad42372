goog.provide('example.greeter');

goog.require('example.strings');

example.greeter.greet = function(name) {
    return example.strings.shout('hello, ' + name);
};
