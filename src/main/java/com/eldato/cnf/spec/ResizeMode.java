package com.eldato.cnf.spec;

public enum ResizeMode {
    Stretch,
    Tile
}
