package com.app.devlib.base;

import java.io.Serializable;

/**
 * Common item type of BaseViewHolder.refreshUi and OnItemRefreshListener; Serializable.
 */
public class BaseBean implements Serializable {
}
