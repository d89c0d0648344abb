/*
 * Gate IP source values: Auto, User, or Cancel.
 */
package com.Mivolin;

public enum SourcesGateIP {
    Auto,
    User,
    Cancel
}
