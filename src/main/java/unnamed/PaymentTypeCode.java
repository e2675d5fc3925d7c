package unnamed;

/**
 * Payment types: RC (IVA de caixa) and RG (other receipts).
 */
public enum PaymentTypeCode {
    RC, RG
}
