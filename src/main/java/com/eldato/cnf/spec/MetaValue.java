package com.eldato.cnf.spec;

/**
 * Describes a bound value for DataSource.metaValue.
 */
public class MetaValue {
}
