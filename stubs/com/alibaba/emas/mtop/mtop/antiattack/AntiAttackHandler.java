/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): handles an anti-attack answer.
 */
package com.alibaba.emas.mtop.mtop.antiattack;

public interface AntiAttackHandler {
}
