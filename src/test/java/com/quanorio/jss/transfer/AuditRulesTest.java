/*
 * Checks the pipe-separated audit line that AuditLog builds: the field count, escaping, empty
 * fields and number formatting.
 */
package com.quanorio.jss.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import com.quanorio.jss.transfer.service.AuditLog;

import org.junit.jupiter.api.Test;

/**
 * The audit line format the logs rest on.
 */
class AuditRulesTest {

    @Test
    void escapesTheSeparatorAndMarksEmptyFields() {
        // The key holds a pipe, a backslash and a newline, so each escape is exercised; 1234567
        // tests digit grouping.
        String line = new AuditLog().withKey("a|b\\c\nd").withOjectSize(1234567).withResult(AuditLog.SUCCESS).toString();

        // A limit of -1 keeps trailing empty fields, so the count of 21 holds even when the last
        // fields are empty.
        String[] fields = line.split("\\|", -1);
        assertThat(fields).hasSize(21);
        assertThat(fields[1]).isEqualTo("-");
        // The pipe becomes \-, the backslash \\ and the newline \n, so the key stays within one
        // field.
        assertThat(fields[4]).isEqualTo("a\\-b\\\\c\\nd");
        assertThat(fields[9]).isEqualTo("1,234,567");
        assertThat(fields[20]).isEqualTo("0");
    }
}
