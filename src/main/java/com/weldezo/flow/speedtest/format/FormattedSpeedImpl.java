/*
 * Implements FormattedSpeed as a value object. The constructor rejects null fields, and equality
 * and hashing use both strings, so any two instances with the same value and unit are
 * interchangeable.
 */
package com.weldezo.flow.speedtest.format;

final class FormattedSpeedImpl extends FormattedSpeed {
    private final String value;
    private final String description;

    /**
     * value is checked and stored before description is checked, so a null description still
     * throws a NullPointerException.
     */
    FormattedSpeedImpl(String value, String description) {
        if (value == null) {
            throw new NullPointerException("Null value");
        }
        this.value = value;
        if (description == null) {
            throw new NullPointerException("Null description");
        }
        this.description = description;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String toString() {
        return "Output{"
                + "value=" + value + ", "
                + "description=" + description
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any FormattedSpeed implementation and compares it through the accessors, not by
        // class.
        if (o instanceof FormattedSpeed) {
            FormattedSpeed that = (FormattedSpeed) o;
            return (this.value.equals(that.value()))
                    && (this.description.equals(that.description()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field's hash is mixed in by multiplying by 1000003 and then XOR-ing the hash in, so
        // the order of the fields affects the result.
        int h = 1;
        h *= 1000003;
        h ^= value.hashCode();
        h *= 1000003;
        h ^= description.hashCode();
        return h;
    }

}
