/*
 * Tallies likes, comments, shares, votes and photos for one item in mutable fields, so holders can
 * update the counts in place.
 */
package com.mivelor.zodiac.model

data class Counter(
        var like: Int = 0,
        var comment: Int = 0,
        var share: Int = 0,
        var vote: Int = 0,
        var photo: Int = 0) {

    /**
     * Overwrites all five fields of this instance, unlike the generated copy, which returns a new
     * object; anyone sharing this reference sees the new counts.
     */
    fun copy(other: Counter) {
        like = other.like
        comment = other.comment
        share = other.share
        vote = other.vote
        photo = other.photo
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Counter) {
            return false
        }

        if (this.like != other.like) {
            return false
        }
        if (this.comment != other.comment) {
            return false
        }
        if (this.share != other.share) {
            return false
        }
        if (this.vote != other.vote) {
            return false
        }
        if (this.photo != other.photo) {
            return false
        }
        return true
    }

    /**
     * True only when all five counts are exactly zero; a negative count makes it false.
     */
    fun isEmpty(): Boolean {
        return like == 0
                && comment == 0
                && share == 0
                && vote == 0
                && photo == 0

    }

    override fun hashCode(): Int {
        // Folds the five fields in declaration order with multiplier 31, matching the fields
        // equals compares.
        var result = like
        result = 31 * result + comment
        result = 31 * result + share
        result = 31 * result + vote
        result = 31 * result + photo
        return result
    }

    override fun toString(): String {
        val sb = arrayListOf<String>()
        // Only counts above zero are listed, so like=2 and vote=1 prints "Counter [like: 2, vote:
        // 1]", and an all-zero counter prints "Counter []".
        if (like > 0) {
            sb.add("like: $like")
        }
        if (comment > 0) {
            sb.add("comment: $comment")
        }
        if (share > 0) {
            sb.add("share: $share")
        }
        if (vote > 0) {
            sb.add("vote: $vote")
        }
        if (photo > 0) {
            sb.add("photo: $photo")
        }
        return "Counter [${sb.joinToString(", ")}]"
    }
}
