// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): Base.ChartCustomAttribute.
package com.soldario.aiCharts.Base;

/**
 * A typed key for a value kept on a series or a point; reading it where it was never set gives its
 * default. Keys are compared by identity.
 */
public final class ChartCustomAttribute<T> {
    final String name;
    final Class<?> owner;
    final Class<T> type;
    final T defaultValue;

    private ChartCustomAttribute(final String name, final Class<?> owner, final Class<T> type, final T defaultValue) {
        this.name = name;
        this.owner = owner;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static <T> ChartCustomAttribute<T> a(final String name, final Class<?> owner, final Class<T> type,
            final T defaultValue) {
        return new ChartCustomAttribute<T>(name, owner, type, defaultValue);
    }

    @Override
    public String toString() {
        return owner.getSimpleName() + "." + name;
    }
}
