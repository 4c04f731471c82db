/*
 * Layout node that holds one class-tree reference and shows its member's name value as constant
 * content.
 */
package app.gate.ui;

import app.query.ClassTreeBuilder;
import app.text.core.ConstantNode;

public class PortNode extends ConstantNode {
  final ClassTreeBuilder.Ref ref;
  
  public PortNode(ClassTreeBuilder.Ref ref) {
    super(ref.member.nameValue);
    this.ref = ref;
  }
}
