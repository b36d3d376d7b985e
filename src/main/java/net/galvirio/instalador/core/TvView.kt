package net.galvirio.instalador.core

/** Uma TV achada na busca; tizen é null quando ela não diz o sistema. */
data class Tv(val ip: String, val name: String?, val tizen: Boolean?)

/** Em que pé está a TV escolhida, pelas respostas dela. */
enum class Readiness { UNREACHABLE, NOT_TIZEN, DEV_OFF, OTHER_HOST, RESTART, READY }

/** O que o cartão da TV mostra, num instante; hostIp é o IP deste celular (null: sem Wi-Fi). */
data class TvView(
    val ip: String? = null,
    val tvs: List<Tv> = emptyList(),
    val scanning: Boolean = false,
    val nameLine: String? = null,
    val readiness: Readiness? = null,
    val hostIp: String? = null,
) {
    val ready: Boolean get() = readiness == Readiness.READY

    /** O IP deste celular tem de ser digitado na TV como IP do host. */
    val showHostIp: Boolean get() = readiness == Readiness.DEV_OFF || readiness == Readiness.OTHER_HOST

    val title: String get() = texts.first

    /** O que fazer agora, no passo em que a TV está. */
    val guide: String get() = texts.second

    private val texts: Pair<String, String> get() = when {
        ip == null && hostIp == null ->
            "Sem Wi-Fi" to "Conecte este celular ao Wi-Fi da TV e toque em Procurar de novo."
        ip == null && scanning -> "Procurando sua TV…" to "Deixe a TV ligada, no mesmo Wi-Fi deste celular."
        ip == null && tvs.isEmpty() -> "Nenhuma TV encontrada" to
            "Confira se a TV está ligada e no mesmo Wi-Fi deste celular. Toque em Procurar de novo ou digite o IP da TV."
        ip == null -> "Escolha sua TV" to "Toque na sua TV abaixo."
        else -> when (readiness) {
            null -> "Conferindo a TV $ip…" to "Aguarde um instante."
            Readiness.UNREACHABLE -> "A TV $ip não responde" to
                "Ligue a TV e confira se ela está no mesmo Wi-Fi deste celular."
            Readiness.NOT_TIZEN -> "Esta TV não é compatível" to
                "O app só instala em TVs Samsung com Tizen. Escolha outra TV."
            Readiness.DEV_OFF -> "Ligue o modo desenvolvedor" to ("Na TV, abra Apps e digite 1 2 3 4 5 no " +
                "controle. Ligue o modo desenvolvedor, digite como IP do host o IP abaixo, confirme e reinicie a TV.")
            Readiness.OTHER_HOST -> "Troque o IP do host na TV" to ("O modo desenvolvedor da TV está ligado para " +
                "outro aparelho. Na TV, abra Apps, digite 1 2 3 4 5 no controle, troque o IP do host pelo IP " +
                "abaixo e reinicie a TV.")
            Readiness.RESTART -> "Reinicie a TV" to
                "O modo desenvolvedor está ligado. Desligue a TV e ligue de novo para ele valer."
            Readiness.READY -> "TV pronta" to "Escolha o app abaixo."
        }
    }
}
