goog.provide('example.main');

goog.require('example.greeter');

console.log(example.greeter.greet('world'));
