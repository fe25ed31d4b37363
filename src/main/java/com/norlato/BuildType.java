/*
 * Names the four build types, listed in declared order.
 */
package com.norlato;

public enum BuildType
{
    DEBUG,
    QA,
    BETA,
    RELEASE
}
