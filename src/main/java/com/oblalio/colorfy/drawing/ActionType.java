/*
 * Kinds of drawing action; each constant's ordinal is the type code that DrawAction serializes.
 */
package com.oblalio.colorfy.drawing;

enum ActionType {
    PAINT,
    UNDO
}
