/*
 * Callback with no arguments or result, passed as onComplete to MessageService.
 */
package com.quanorio.jss.transfer.service;

public interface Closuer {

  public void run ();

}
