// Stand-in for React Native's devsupport (com.facebook.react.devsupport.interfaces.RedBoxHandler): the handler of JS
// error screens. There is no JS and no developer support here; the host only carries the type.
package com.facebook.react.devsupport.interfaces;

public interface RedBoxHandler {}
