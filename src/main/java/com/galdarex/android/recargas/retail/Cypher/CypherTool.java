/*
 * Shared contract for encrypting and decrypting text with a password.
 */
package com.galdarex.android.recargas.retail.Cypher;

public interface CypherTool {
    String encrypt(String texto, String password);

    String decrypt(String texto, String password);
}
