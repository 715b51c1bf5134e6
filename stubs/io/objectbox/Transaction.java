// Stand-in for ObjectBox (io.objectbox:objectbox-java), whose native store is served for Linux x86_64
// only and so can't open on Arm: the in-memory store writes at once, so a transaction holds nothing.
package io.objectbox;

public class Transaction {
    Transaction() {
    }
}
