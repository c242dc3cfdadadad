/*
 * A single-value enum naming the stream player type.
 */
package com.dorrazo.gus.azmi.offline;

public enum PlayerType {
    STREAM
}
