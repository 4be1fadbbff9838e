/*
 * Lists selectable bot body shapes, each paired with a lowercase string key that mirrors its
 * constant name.
 */
package com.beldaza.phone.face

enum class BotBodyShape(val key: String) {
  CIRCLE("circle"),
  SQUIRCLE("squircle"),
  CLOUD("cloud"),
  BEAN("bean"),
  BLOB("blob"),
  MOCHI("mochi"),
  STONE("stone"),
  PLATFORM("platform"),
  CAT("cat"),
  CLOVER("clover"),
  STAR("star"),
  BOT("bot"),
  SPARK("spark"),
  SUN("sun"),
  BISCUIT("biscuit"),
  BELDAZA_HERO("beldaza_hero"),
}
