/*
 * A token-based check whose canRead ignores the document and allows reading whenever the account
 * has at least one edition.
 */
package com.obnomex.baseapp.subscription;

import com.obnomex.p4p.model.Document;

public final class NoEditionCheck extends TokenSubscriptionCheck {
    public NoEditionCheck() {
    }

    @Override
    public boolean canRead(Document document) {
        return !hasNoEditions();
    }

    public NoEditionCheck(String email, String password) {
        super(email, password);
    }
}
