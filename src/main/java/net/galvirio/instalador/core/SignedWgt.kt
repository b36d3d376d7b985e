package net.galvirio.instalador.core

/** Pacote .wgt assinado para o DUID de uma TV, e o id Tizen do app (header x-app-id). */
class SignedWgt(val id: String, val wgt: ByteArray)
