/*
 * Holds the validator's user-facing texts as MessageFormat patterns, together with the two dates
 * its date rules compare against. Callers fill the numbered placeholders with format(Object[]),
 * passing values in the order each pattern's comment gives. Patterns without placeholders always
 * format to their fixed text. Every field is a static final constant, and the private constructor
 * keeps the class from being instantiated.
 */
package unnamed;

import java.text.MessageFormat;

/**
 * The validator's messages, and the dates its rules use.
 */
public final class Messages {
    /** Date from which documents no longer belong to the old reporting rules. */
    public static final SafDate CUTOVER_DATE = new SafDate(2013, 0, 1);

    /** The earliest document date accepted. */
    public static final SafDate MIN_DATE = new SafDate(2000, 0, 1);

    /**
     * Takes no arguments. It is meant for a file with neither invoices nor receipts, and any array
     * passed to format yields the same text.
     */
    public static final MessageFormat EMPTY_FILE = new MessageFormat(
            "O ficheiro não contém faturas nem recibos.");

    /**
     * Takes no arguments. The text only says that some document is dated after the period, so it
     * names neither the date nor the period.
     */
    public static final MessageFormat PERIOD_MISMATCH = new MessageFormat(
            "O ficheiro contém documentos com data posterior ao período indicado.");

    /** {0} faturas contadas, {1} faturas declaradas. */
    public static final MessageFormat ENTRY_COUNT_MISMATCH = new MessageFormat(
            "O número de faturas do ficheiro ({0}) não corresponde ao declarado em NumberOfEntries ({1}).");

    /** {0} total calculado, {1} total declarado. */
    public static final MessageFormat TOTAL_CREDIT_MISMATCH = new MessageFormat(
            "O total de créditos calculado ({0}) não corresponde ao declarado em TotalCredit ({1}).");

    /** {0} total calculado, {1} total declarado. */
    public static final MessageFormat TOTAL_DEBIT_MISMATCH = new MessageFormat(
            "O total de débitos calculado ({0}) não corresponde ao declarado em TotalDebit ({1}).");

    /** {0} InvoiceNo. */
    public static final MessageFormat INVOICE_TOTAL_MISMATCH = new MessageFormat(
            "O total da fatura {0} não corresponde à soma das suas linhas.");

    /**
     * Concerns the file as a whole: no invoice falls in the period. It therefore has no date
     * placeholders, unlike INVOICE_DATE_OUT_OF_PERIOD, which reports one invoice.
     */
    public static final MessageFormat MISSING_INVOICE_DATE = new MessageFormat(
            "Nenhuma fatura do ficheiro tem data no período indicado.");

    /**
     * The receipt counterpart of MISSING_INVOICE_DATE. It also takes no arguments.
     */
    public static final MessageFormat MISSING_PAYMENT_DATE = new MessageFormat(
            "Nenhum recibo do ficheiro tem data no período indicado.");

    /** {0} data, {1} StartDate, {2} EndDate. */
    public static final MessageFormat INVOICE_DATE_OUT_OF_PERIOD = new MessageFormat(
            "A data da fatura ({0}) está fora do período do ficheiro ({1} a {2}).");

    /** {0} data, {1} StartDate, {2} EndDate. */
    public static final MessageFormat PAYMENT_DATE_OUT_OF_PERIOD = new MessageFormat(
            "A data do recibo ({0}) está fora do período do ficheiro ({1} a {2}).");

    /** {0} MIN_DATE. */
    public static final MessageFormat INVOICE_DATE_BEFORE_MIN = new MessageFormat(
            "A data da fatura tem de ser igual ou posterior a {0}.");

    /** {0} MIN_DATE. */
    public static final MessageFormat PAYMENT_DATE_BEFORE_MIN = new MessageFormat(
            "A data do recibo tem de ser igual ou posterior a {0}.");

    /** {0} NIF esperado, {1} NIF encontrado. */
    public static final MessageFormat TAX_REGISTRATION_MISMATCH = new MessageFormat(
            "O NIF do ficheiro ({1}) não corresponde ao NIF do emitente ({0}).");

    /** {0} faturas, {1} créditos, {2} débitos. */
    public static final MessageFormat VALIDATION_SUMMARY = new MessageFormat(
            "Ficheiro validado com sucesso.\nTotal de faturas: {0}\nTotal de créditos: {1}\nTotal de débitos: {2}");

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private Messages() {
    }
}
