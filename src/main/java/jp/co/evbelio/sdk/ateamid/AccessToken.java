/*
 * Holds one access token with its issue and expiry times in UNIX seconds, and judges against the
 * device clock whether it can still be used. Equality and hashing cover all three fields, so two
 * tokens match only when token text, createdAt and expiresAt are all the same.
 */
package jp.co.evbelio.sdk.ateamid;

public final class AccessToken {
    /** The access token string. */
    public final String token;

    /** The UNIX time when tokens were created. */
    public final long createdAt;

    /** The UNIX time when tokens will expire. */
    public final long expiresAt;

    public AccessToken(String token, long createdAt, long expiresAt) {
        this.token = token;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    /** Does this access token have expired? */
    public boolean isExpired() {
        // A null or empty token is reported as not expired, even though isAvailable treats the
        // same token as unusable.
        if (token == null || token.length() == 0) {
            return false;
        }
        // expiresAt is in seconds and is scaled by 1000 to compare with milliseconds; for example
        // expiresAt 1000 means the token is expired once the clock passes 1,000,000 ms.
        if (expiresAt * 1000 < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /** Does this access token available? */
    public boolean isAvailable() {
        if (token == null || token.length() == 0) {
            return false;
        }
        // Same millisecond conversion; because the test is strictly less-than, a token whose
        // expiry equals the current millisecond still counts as available.
        if (expiresAt * 1000 < System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result + (int) (expiresAt ^ (expiresAt >>> 32));
        result = prime * result + ((token == null) ? 0 : token.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AccessToken other = (AccessToken) obj;
        if (createdAt != other.createdAt) {
            return false;
        }
        if (expiresAt != other.expiresAt) {
            return false;
        }
        if (token == null) {
            if (other.token != null) {
                return false;
            }
        } else if (!token.equals(other.token)) {
            return false;
        }
        return true;
    }
}
