/*
 * Kinds of list entry an InstaModel can stand for; ITEM is the default.
 */
package com.mad.insane.model;

public enum TypeCard {
    HEADER, ITEM, EMPTY
}
