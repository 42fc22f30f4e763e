// Stand-in for the text analytics engine's tokenizer configuration (not the real library; see
// README). The stand-in engine splits documents on whitespace and punctuation itself.
package com.ibm.avatar.algebra.util.tokenize

/** Names the tokenizer an operator graph uses. */
class TokenizerConfig

object TokenizerConfig {

  /** The standard whitespace and punctuation tokenizer. */
  class Standard extends TokenizerConfig
}
