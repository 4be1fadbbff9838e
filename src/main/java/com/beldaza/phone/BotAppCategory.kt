/*
 * Declaration order fixes each category's ordinal and its order in values().
 */
package com.beldaza.phone

/** App categories, each with a display label. */
enum class BotAppCategory(val label: String) {
    Social("社交沟通"),
    Life("外卖出行"),
    Shopping("购物攻略"),
    Work("效率工具"),
    Other("全部应用"),
}
