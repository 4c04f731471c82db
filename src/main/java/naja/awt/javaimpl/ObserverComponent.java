package naja.awt.javaimpl;

import java.awt.Component;

  /** Component that only serves as the image tracker's target. */
  class ObserverComponent extends Component {  }
