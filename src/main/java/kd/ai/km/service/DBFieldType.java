/*
 * The kind of table a column added by the upgrade task belongs to: the main table, an entry, a
 * sub-entry, a card entry or a sub card entry.
 */
package kd.ai.km.service;

public enum DBFieldType {
    MAIN, ENTRY, SUBENTRY, CARDENTRY, SUBCARDENTRY
}
