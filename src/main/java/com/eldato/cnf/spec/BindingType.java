package com.eldato.cnf.spec;

/**
 * Lists binding kinds; Data is the only constant.
 */
public enum BindingType {
    Data
}
