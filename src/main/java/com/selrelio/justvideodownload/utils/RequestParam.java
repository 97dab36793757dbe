/*
 * A plain name/value pair: ApiRequestTask turns it into path segments for GET or form fields for
 * POST.
 */
package com.selrelio.justvideodownload.utils;

public class RequestParam {

  public String name;

  public String value;

}
