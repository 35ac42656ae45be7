/*
 * Holds one category's integer id and nullable name; SpinAdapter shows the name as the row text.
 */
package com.lanvovan.model;

import org.jetbrains.annotations.Nullable;

public final class CategoryModel {

    private int id;

    @Nullable
    private String name;

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public final String getName() {
        return this.name;
    }
}
