/*
 * Abstract serializable base with a public label; subclasses report their kind number through
 * getKind.
 */
package com.renrilor.south.florida.mobile.campuslife.common.model;

import java.io.Serializable;

public abstract class MenuItem2 implements Serializable {
    public String label;
    public abstract int getKind();
}
