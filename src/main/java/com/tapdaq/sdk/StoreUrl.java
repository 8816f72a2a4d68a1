/*
 * Holds the market URI prefix for a store details page; toString returns it so it can be joined
 * with a package id.
 */
package com.tapdaq.sdk;

enum StoreUrl
{
  BASE("market://details?id=");

  private final String value;

  StoreUrl(String value) {this.value = value;}

  @Override
  public String toString() {return value;}
}
