/*
 * Lists the expression kinds that, together with the code text, key cached expressions.
 */
package cpd

object ExprType extends Enumeration {
  val Apply, Def, Val, Fun, Block, If, Match, Case = Value
}
