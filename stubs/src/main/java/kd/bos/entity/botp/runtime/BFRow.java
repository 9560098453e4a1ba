// Stand-in for the platform's bill-flow row: one linked bill.
package kd.bos.entity.botp.runtime;

public class BFRow {
}
