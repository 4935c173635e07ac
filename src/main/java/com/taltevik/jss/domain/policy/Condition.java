/*
 * Describes one policy condition, serialized as JSON with the fields Type, Key and Values. Each
 * ConditionType constant pairs a match Type with the request Key it tests. Accept holds the
 * positive pairs, and NotAccept holds the same keys with the opposite type. A Condition takes its
 * type and key from one such constant, then gets its values from withValues.
 */
package com.taltevik.jss.domain.policy;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Condition {

    @JsonProperty("Type") protected Type type;
    @JsonProperty("Key") protected Key key;
    @JsonProperty("Values") protected List<String> values;

    /**
     * Checking condition.
     */
    public interface ConditionType {
        Type getType();
        Key getKey();

        /**
         * Positive matches, for example SourceIp tests Key.SourceIp with Type.IpAddress.
         */
        enum Accept implements ConditionType {
            UserAgent(Type.StringLike, Key.UserAgent),
            Referer(Type.StringLike, Key.Referer),
            SourceIp(Type.IpAddress, Key.SourceIp),
            DateLessThan(Type.DateLessThan, Key.CurrentTime);

            private Type type;
            private Key key;

            Accept(Type type, Key key) {
                this.type = type;
                this.key = key;
            }

            @Override
            public Type getType() {
                return this.type;
            }

            @Override
            public Key getKey() {
                return this.key;
            }
        }

        /**
         * Same keys as Accept with the negated type, so NotAccept.SourceIp yields NotIpAddress,
         * and NotAccept.DateLessThan yields Type.DateGreateThan on CurrentTime.
         */
        enum NotAccept implements ConditionType {
            UserAgent(Type.StringNotLike, Key.UserAgent),
            Referer(Type.StringNotLike, Key.Referer),
            SourceIp(Type.NotIpAddress, Key.SourceIp),
            DateLessThan(Type.DateGreateThan, Key.CurrentTime);

            private Type type;
            private Key key;

            NotAccept(Type type, Key key) {
                this.type = type;
                this.key = key;
            }

            @Override
            public Type getType() {
                return this.type;
            }

            @Override
            public Key getKey() {
                return this.key;
            }
        }
    }

    public enum Key {
        UserAgent,
        SourceIp,
        CurrentTime,
        SecureTransport,
        Referer
    }

    public enum Type {
        StringLike,
        StringNotLike,
        DateLessThan,
        DateGreateThan,
        IpAddress,
        NotIpAddress
    }

    /**
     * Copies only the type and key. Values stay null until withValues or setValues is called, and
     * a null argument throws NullPointerException.
     */
    public Condition(ConditionType conditionType) {
        this.type = conditionType.getType();
        this.key = conditionType.getKey();
    }

    /**
     * Leaves every field null so that Jackson can create an instance before filling it from JSON.
     */
    public Condition() {
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Key getKey() {
        return this.key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public List<String> getValues() {
        return this.values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so a later add or remove on
     * getValues() throws UnsupportedOperationException.
     */
    public Condition withValues(String... values) {
        setValues(Arrays.asList(values));
        return this;
    }

    /**
     * Stores the caller's list itself, so later changes to it show up in this condition.
     */
    public Condition withValues(List<String> values) {
        setValues(values);
        return this;
    }

}
