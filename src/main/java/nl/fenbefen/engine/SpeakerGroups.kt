package nl.fenbefen.engine

import kotlin.math.sqrt

/**
 * Speaker grouping: the turns' embeddings are clustered by repeatedly merging whichever pair of
 * clusters is most alike. Without a given number of speakers, merging stops once the best remaining
 * pair is below [MERGE_SIMILARITY]; if the user indicated how many people there are, that number
 * stops the merging instead.
 */
object SpeakerGroups {

    /** Merge threshold: clusters more similar than this belong to one speaker (used when no
      * number of speakers is given). */
    const val MERGE_SIMILARITY = 0.40f

    /** Turns at least this long are preferred for forming speaker groups. */
    const val MIN_SECONDS = 10.0

    /**
     * Assigns a speaker index (0..k-1) to each turn; a turn outside the clustered set gets the index
     * of the most similar centroid, or of the dominant speaker if it has no embedding.
     * [embeddings] per turn: a unit vector or null; [seconds] per turn: how long that turn lasts.
     */
    fun assign(
        embeddings: List<FloatArray?>,
        seconds: DoubleArray,
        numSpeakers: Int,
    ): IntArray {
        val n = embeddings.size
        val out = IntArray(n)
        val haveIdx = (0 until n).filter { embeddings[it] != null }
        // With no embeddings at all, every turn gets speaker 0.
        if (haveIdx.isEmpty()) return out
        // Minimum number of turns to cluster; if there are fewer long turns, the longest turns are taken.
        val targetClusters = if (numSpeakers > 0) numSpeakers * 2 else 2

        val longIdx = haveIdx.filter { seconds[it] >= MIN_SECONDS }
        // Long turns are used only if there are at least min(target, available) of them. For
        // example, numSpeakers 3 gives a target of 6, so with four long turns the six longest
        // turns are clustered instead.
        val base = if (longIdx.size >= minOf(targetClusters, haveIdx.size)) longIdx
            else haveIdx.sortedByDescending { seconds[it] }.take(minOf(targetClusters, haveIdx.size))

        // ── Cluster the speakers ───────────────────────────────────────────────────────────────
        val m = base.size
        // The embeddings are unit vectors, so the plain dot product in cos is the cosine
        // similarity.
        val sim = Array(m) { i -> FloatArray(m) { j -> cos(embeddings[base[i]]!!, embeddings[base[j]]!!) } }
        val clusters = ArrayList<MutableList<Int>>(m); for (i in 0 until m) clusters.add(mutableListOf(i))
        val active = BooleanArray(m) { true }
        var numActive = m
        while (numActive > 1) {
            // best starts at -2, below any cosine of unit vectors, so the first active pair is
            // always taken.
            var bi = -1; var bj = -1; var best = -2f
            for (i in 0 until m) if (active[i]) for (j in i + 1 until m) if (active[j]) {
                val s = sim[i][j]; if (s > best) { best = s; bi = i; bj = j }
            }
            // This check runs after the search, so best is the pair that would merge next. With a
            // given count, merging stops at numSpeakers clusters, or at m if m is smaller.
            if (numSpeakers > 0) { if (numActive <= numSpeakers) break } else if (best < MERGE_SIMILARITY) break
            // merge bj into bi + let the similarity be recomputed (average-linkage by size)
            val wi = clusters[bi].size.toFloat(); val wj = clusters[bj].size.toFloat()
            for (k in 0 until m) if (active[k] && k != bi && k != bj) {
                // This is a size-weighted average. A 3-turn cluster at 0.6 and a 1-turn cluster at
                // 0.2 give (0.6·3 + 0.2·1)/4 = 0.5. Row bj goes stale but is never read again.
                val ns = (sim[bi][k] * wi + sim[bj][k] * wj) / (wi + wj); sim[bi][k] = ns; sim[k][bi] = ns
            }
            clusters[bi].addAll(clusters[bj]); active[bj] = false; numActive--
        }

        // Centroid per cluster (duration-weighted, normalized)
        val actIdx = (0 until m).filter { active[it] }
        // base is non-empty because haveIdx is, and every embedding must have this same length.
        val dim = embeddings[base[0]]!!.size
        val cents = actIdx.map { a ->
            val acc = FloatArray(dim)
            for (i in clusters[a]) {
                // Long turns pull the centroid harder. If every weight is zero, unit returns the
                // zero vector unchanged.
                val e = embeddings[base[i]]!!; val w = seconds[base[i]].toFloat()
                for (d in 0 until dim) acc[d] += e[d] * w
            }
            unit(acc)
        }
        val fromCluster = HashMap<Int, Int>()  // turn → position in actIdx
        for ((ci, a) in actIdx.withIndex()) for (i in clusters[a]) fromCluster[base[i]] = ci
        val mass = DoubleArray(actIdx.size)
        for ((turn, ci) in fromCluster) mass[ci] += seconds[turn]
        val dominant = mass.indices.maxByOrNull { mass[it] } ?: 0

        for (i in 0 until n) {
            val e = embeddings[i]
            val byCentroid = if (e != null) cents.indices.maxByOrNull { cos(cents[it], e) } else null
            // Clustered turns keep their own cluster. Other turns go to the nearest centroid, or,
            // without an embedding, to the cluster with the most clustered seconds.
            out[i] = fromCluster[i] ?: byCentroid ?: dominant
        }
        return out
    }

    private fun cos(a: FloatArray, b: FloatArray): Float { var s = 0f; for (i in a.indices) s += a[i] * b[i]; return s }
    private fun unit(v: FloatArray): FloatArray { var n = 0.0; for (x in v) n += x * x.toDouble(); if (n <= 0.0) return v; val z = sqrt(n).toFloat(); return FloatArray(v.size) { v[it] / z } }
}
