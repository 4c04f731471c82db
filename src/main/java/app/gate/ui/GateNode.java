/*
 * Layout node that holds one class-tree node and shows that node's class type as its constant
 * content.
 */
package app.gate.ui;

import app.query.ClassTreeBuilder;
import app.text.core.ConstantNode;

public class GateNode extends ConstantNode {
  public final ClassTreeBuilder.Node node;
  
  public GateNode(ClassTreeBuilder.Node node) {
    super(node.cls.asType());
    this.node = node;
  }
}
