// Stand-in for the host platform: bill status A saved, C audited (submit writes B as text).
package kd.bos.entity.validate;

public enum BillStatus {
    A, C
}
