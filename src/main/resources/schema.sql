CREATE TABLE IF NOT EXISTS `lanyun_project_analysis` (
  `project_name` VARCHAR(255),
  `belong_project` VARCHAR(255),
  `month` BIGINT,
  `status` VARCHAR(64),
  `predict_income` DECIMAL(20,6),
  `open` DECIMAL(20,6),
  `income` DECIMAL(20,6),
  `person` DECIMAL(20,6),
  `person_cost` DECIMAL(20,6),
  `folding_repair` DECIMAL(20,6),
  `material` DECIMAL(20,6),
  `other_cost` DECIMAL(20,6),
  `cost_sum` DECIMAL(20,6),
  `taxes` DECIMAL(20,6),
  `gross_profit` DECIMAL(20,6),
  `gross_margin` DECIMAL(20,6),
  `overhead` DECIMAL(20,6),
  `corporate_income_tax` DECIMAL(20,6),
  `net_profit` DECIMAL(20,6),
  `net_margin` DECIMAL(20,6),
  `format` VARCHAR(255),
  `customer_system` VARCHAR(255),
  `profit_loss` VARCHAR(64),
  `approach_date` VARCHAR(64),
  `level` VARCHAR(64),
  `notes` VARCHAR(1024)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `lanyun_project_analysis_copy1` LIKE `lanyun_project_analysis`;

ALTER TABLE `lanyun_project_analysis_copy1`
  ADD COLUMN IF NOT EXISTS `monthString` VARCHAR(16),
  ADD COLUMN IF NOT EXISTS `small_income` DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS `six` DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS `sum` DECIMAL(20,6),
  ADD COLUMN IF NOT EXISTS `project_code` VARCHAR(64);
