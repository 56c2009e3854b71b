/*
 * Order check states; START_CHECK begins a check, CHECK_END is the resting value.
 */
package com.mitetor;

/**
 * 订单检查状态
 */
public enum OrderCheckState {
    START_CHECK, HAS_ORDER, NO_ORDER, CHECK_END
}
