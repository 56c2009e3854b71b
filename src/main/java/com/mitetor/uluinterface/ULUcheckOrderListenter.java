/*
 * Order-check callback: success carries a boolean state and failure carries a message.
 */
package com.mitetor.uluinterface;

public interface ULUcheckOrderListenter {
    void onCheckOrderSuccess(boolean state);

    void onCheckOrderFail(String msg);
}
